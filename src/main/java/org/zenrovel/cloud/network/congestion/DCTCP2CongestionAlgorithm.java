/*
 * Sizes the window from ECN marks. Each ack updates the smoothed RTT and the RTO, and adds its
 * bytes to a total counter and, if marked, to an ECN counter. Once every RTTAvg plus 2 ms, the
 * marked fraction of bytes is computed. The window then shrinks by 200, grows by 200 or grows by
 * 4000, is clamped and is pushed to the consumer.
 */
package org.zenrovel.cloud.network.congestion;

import java.util.function.Consumer;

import org.jctools.counters.FixedSizeStripedLongCounter;
import org.zenrovel.cloud.network.klalb.KLALBUtils;

public class DCTCP2CongestionAlgorithm implements CongestionAlgorithm {
	private static final long BURST_TIME = 1000000L;
	private static final long BIAS = 2000000;
	private static long MIN_WINDOW = 8 * 1024L;
	private Consumer<Long> windowControlConsumer;

	private long MIN_RTTVAR = 100000000L;

	private volatile long RTTVar = 1000000000L;
	private volatile long RTTAvg = 1000000000L;
	private double ECNAvg2 = 0;
	private double alpha = 0;

	/**
	 * Striped counters fed by each ack and read and reset together at the end of each round.
	 */
	private volatile FixedSizeStripedLongCounter ECNSize = KLALBUtils.createCounter();
	private volatile FixedSizeStripedLongCounter TotalSize = KLALBUtils.createCounter();

	private volatile long RTO = 500000000L;

	private volatile long window = MIN_WINDOW;
	private volatile long maxwindow = 99999999999L;

	@Override
	public void reset() {
		window = MIN_WINDOW;
		if (windowControlConsumer != null) {
			windowControlConsumer.accept(window);
		}
	}

	@Override
	public void setWindowControlConsumer(Consumer<Long> windowControlConsumer) {
		this.windowControlConsumer = windowControlConsumer;
	}

	private volatile long congressWindowSize = MIN_WINDOW;
	private long RTTstartTime = System.nanoTime();

	@Override
	public synchronized void putAck(long packetSize, long latencyns, boolean ecn) {

		RTTVar = (RTTVar * 3 + Math.abs(RTTAvg - latencyns)) / 4;
		RTTAvg = ((RTTAvg * 7) + latencyns) / 8;

		RTO = RTTAvg + Math.max(MIN_RTTVAR, (RTTVar * 4));

		if (ecn) {
			ECNSize.inc(packetSize);
		}
		TotalSize.inc(packetSize);

		long curr = System.nanoTime();
		if (curr - RTTstartTime > RTTAvg + BIAS) {
			RTTstartTime = curr;

			long totalSize = TotalSize.getAndReset();
			long ecnSize = ECNSize.getAndReset();

			if (totalSize != 0) {
				// Example: 3,000 marked bytes out of 10,000 gives 0.3, which lies between 0.01 and
				// 0.5, so the window grows by 200. A round with no bytes reuses the previous
				// fraction.
				ECNAvg2 = ((double) ecnSize) / (double) totalSize;
				alpha = (alpha * 7 + ECNAvg2) / 8;
			}

			if (ECNAvg2 > 0.5) {
				congressWindowSize -= 200;
			} else if (ECNAvg2 > 0.01) {
				congressWindowSize += 200;
			} else {
				congressWindowSize += 4000;
			}

			updateWindowSize();
		}
	}

	private void updateWindowSize() {
		// Keeps the window within [MIN_WINDOW, maxwindow]. maxwindow is at least MIN_WINDOW
		// whenever used is not negative.
		if (congressWindowSize < MIN_WINDOW) {
			congressWindowSize = MIN_WINDOW;
		} else if (congressWindowSize > maxwindow) {
			congressWindowSize = maxwindow;
		}
		this.window = Math.max(congressWindowSize, MIN_WINDOW);
		if (windowControlConsumer != null) {
			windowControlConsumer.accept(window);
		}
	}

	@Override
	public void putLoss(long packetSize, long lossns, int losscounter) {

	}

	@Override
	public long getRTO() {
		return RTO;
	}

	@Override
	public void setCurrentWindowUsed(long used) {
		// Example: a used value of 10,000 gives 15,000 + 8192 = 23,192.
		maxwindow = (long) (used * 1.5) + MIN_WINDOW;
	}

	/**
	 * The bandwidth report is ignored; only ECN marks steer this window.
	 */
	@Override
	public void setCurrentBandwidth(long bandwidth) {

	}

	@Override
	public String getName() {
		return "DCTCP2";
	}
}
