/*
 * Adjusts the window once per measurement period by comparing expected throughput, window over
 * minimum RTT, with actual throughput, window over a per-period average RTT. putAck holds all
 * estimator state under the object lock; a period ends when the elapsed time exceeds RTTMin, and
 * then the window moves by 0x200, is clamped between MIN_WINDOW and the cap from
 * setCurrentWindowUsed, and is pushed to the consumers together with a speed derived from it.
 * getRTO returns the timeout recomputed on each ack.
 */
package org.zenrovel.cloud.network.congress;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class VegasCongressAlgorithm implements CongressAlgorithm {

	private static final long BURST_TIME = 1_000_000;
	private static final long BIAS = 1000000;
	private static long MIN_SPEED = 0x40000L;
	private static long MIN_WINDOW = 0x1000L;
	private Consumer<Long> windowControlConsumer;
	private BiConsumer<Long, Long> speedControlConsumer;
	private AtomicBoolean firstUpdate = new AtomicBoolean(true);

	private long MIN_RTTVAR = 30_000_000;
	private volatile long RTTMin = 1_000_000_000;
	private volatile long RTTVar = 1_000_000_000;
	private volatile long RTTAvg = 1_000_000_000;
	private volatile long RTTAvg2 = 1_000_000_000;
	private volatile long RTTTotal = 0;
	private volatile long RTTCount = 0;
	private volatile long RTO = 1_000_000_000;
	private volatile long window = MIN_WINDOW;
	private volatile long speed = MIN_SPEED;
	private volatile long maxwindow = 99999999999L;

	@Override
	public void reset() {
		window = MIN_WINDOW;
		if (windowControlConsumer != null)
			windowControlConsumer.accept(window);
		speed = MIN_SPEED;
		if (speedControlConsumer != null)
			speedControlConsumer.accept(speed, BURST_TIME);
	}

	@Override
	public void setWindowControlConsumer(Consumer<Long> windowControlConsumer) {
		this.windowControlConsumer = windowControlConsumer;

	}

	@Override
	public void setSpeedControlConsumer(BiConsumer<Long, Long> speedControlConsumer) {
		this.speedControlConsumer = speedControlConsumer;

	}

	private long RTTstartTime = System.nanoTime();

	@Override
	public synchronized void putAck(long packetSize, long latencyns, boolean ecn) {
		if (latencyns <= RTTMin) {
			RTTMin = latencyns;
		} else {
			RTTMin = (RTTMin * 9999 + latencyns) / 10000;
		}
		if (firstUpdate.compareAndSet(true, false)) {
			RTTAvg = latencyns;
			RTTVar = latencyns / 2;
			RTTAvg2 = latencyns;
		} else {
			RTTVar = (RTTVar * 3 + Math.abs(RTTAvg - latencyns)) / 4;
			RTTAvg = (RTTAvg * 7 + latencyns) / 8;
		}
		RTO = RTTAvg + Math.max(MIN_RTTVAR, RTTVar * 4);

		RTTTotal += latencyns;
		RTTCount++;
		long curr = System.nanoTime();
		// The period lasts one current RTTMin, so paths with a shorter minimum RTT are adjusted
		// more often.
		if (curr - RTTstartTime > RTTMin) {
			if (RTTCount > 0) {
				// Halves toward this period's mean: a 40 ms previous value and a 60 ms period mean
				// give 50 ms.
				RTTAvg2 = (RTTAvg2 + RTTTotal / RTTCount) / 2;
				RTTTotal = 0;
				RTTCount = 0;
			}
			double excepted = (double) window / (Math.max(BIAS, RTTMin));
			double actual = (double) window / (RTTAvg2);
			// This equals window*(1 - max(BIAS,RTTMin)/RTTAvg2). Example: window 262144, RTTMin 10
			// ms and RTTAvg2 20 ms give 131072, exactly 2*0x10000, so neither step below applies
			// and the window stays.
			double diff = (excepted - actual) * Math.max(BIAS, RTTMin);

			// shrink when too much data is queued, grow when too little
			if (diff > 3 * 0x10000) {
				window -= 0x200;
			}
			if (diff < 2 * 0x10000) {
				window += 0x200;
			}

			// The cap is applied before the floor, so if maxwindow is below MIN_WINDOW the result
			// is MIN_WINDOW.
			if (window >= maxwindow) {
				window = maxwindow;
			}
			if (window < MIN_WINDOW) {
				window = MIN_WINDOW;
			}
			RTTstartTime = curr;

			if (windowControlConsumer != null)
				windowControlConsumer.accept(window);
			// One window per averaged RTT, in bytes per second, with 20% headroom: 262144 over 20
			// ms is 13,107,200, times 1.2 gives 15,728,640.
			speed = Math.max(MIN_SPEED, (long) ((double) window / RTTAvg2 * 1e9 * 1.2));
			if (speedControlConsumer != null)
				speedControlConsumer.accept(speed, BURST_TIME);
		}

	}

	@Override
	public void putLoss(long packetSize,long lossns,int losscounter) {
	}

	@Override
	public long getRTO() {
		return RTO;
	}

	@Override
	public void setCurrentWindowUsed(long used) {
		// The cap is sixteen times the reported usage plus 0x10000: a usage of 4096 gives 131072.
		maxwindow=used*16+0x10000;
	}

	@Override
	public void setCurrentBandwidth(long bandwidth) {
		
	}

}
