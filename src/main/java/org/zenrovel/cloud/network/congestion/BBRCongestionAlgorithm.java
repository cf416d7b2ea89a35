/*
 * Derives a send window from smoothed round-trip times and a bandwidth estimate. Each ack updates
 * the minimum, average and variance of latency, and the RTO from them. Once per smoothed round
 * (RTTAvg2), the tracked speed follows the value from setCurrentBandwidth, and the window is
 * recomputed and pushed to the window consumer. Losses leave the state unchanged.
 */
package org.zenrovel.cloud.network.congestion;

import java.util.function.Consumer;

public class BBRCongestionAlgorithm implements CongestionAlgorithm,DetnetCongestionAlgorithm {
	private static final long BURST_TIME = 10000000L;
	private static final long BIAS = 500000;
	private static long MIN_SPEED = 512 * 1024L;
	private static long MIN_WINDOW = 16 * 1024L;
	private Consumer<Long> windowControlConsumer;

	private long MIN_RTTVAR = 5000000L;
	private volatile long RTTMin = 1000000000L;
	private volatile long RTTVar = 1000000000L;
	private volatile long RTTAvg = 1000000000L;
	private volatile long RTTAvg2 = 1000000000L;
	private volatile long RTTTotal = 0;
	private volatile long RTTCount = 0;
	private volatile long RTO = 1000000000L;

	private volatile long window = MIN_WINDOW;
	private volatile long maxwindow = 99999999999L;
	private long congressSpeed = MIN_SPEED;

	private double MIN_GAIN = 1.05;
	private double MAX_GAIN = 1.2;
	private double windowGain = MIN_GAIN;
	private double burstLimit = 1.2;

	@Override
	public void reset() {
		window = MIN_WINDOW;
		if (windowControlConsumer != null) {
			windowControlConsumer.accept(window);
		}
		// The gain stays at MAX_GAIN until setLowerDelayBound sets it to MIN_GAIN; no other shown
		// code changes it.
		windowGain = MAX_GAIN;
	}

	@Override
	public void setWindowControlConsumer(Consumer<Long> windowControlConsumer) {
		this.windowControlConsumer = windowControlConsumer;
	}

	private long RTTstartTime = System.nanoTime();
	private long bandwidth;

	@Override
	public synchronized void putAck(long packetSize, long latencyns, boolean ecn) {
		if (latencyns <= RTTMin) {
			RTTMin = latencyns;
		} else {
			// A lower sample takes over at once, while a higher one moves the minimum up by only
			// 1/100000 of the gap.
			RTTMin = (RTTMin * 99999 + latencyns) / 100000;
		}

		RTTVar = (RTTVar * 3 + Math.abs(RTTAvg - latencyns)) / 4;
		RTTAvg = ((RTTAvg * 7) + latencyns) / 8;

		// Example: an RTTAvg of 20,000,000 and an RTTVar of 1,000,000 give 20,000,000 +
		// max(5,000,000, 4,000,000) = 25,000,000 ns.
		RTO = RTTAvg + Math.max(MIN_RTTVAR, (RTTVar * 4));

		RTTTotal += latencyns;
		++RTTCount;

		long curr = System.nanoTime();
		// Round length is RTTAvg2, starting at 1 s. It becomes the average of itself and the mean
		// latency of the round just ended.
		if (curr - RTTstartTime > RTTAvg2) {
			if (RTTCount > 0) {
				RTTAvg2 = (RTTAvg2 + (RTTTotal / RTTCount)) / 2;
				RTTTotal = 0;
				RTTCount = 0;
			}
			RTTstartTime = curr;
			// The speed jumps up at once to a larger bandwidth, but otherwise falls only 1/50 of
			// the gap per round.
			if (bandwidth >= congressSpeed) {
				congressSpeed = bandwidth;
			} else {
				congressSpeed = (congressSpeed * 49 + bandwidth) / 50;
			}
			// Example: a speed of 1,000,000, a gain of 1.05 and an RTTMin of 10,000,000 ns give
			// 1,050,000 * 10,500,000 / 1e9 = 11,025, plus 16384, for 27,409.
			window = ((long) (congressSpeed * windowGain)) * (RTTMin + BIAS) / 1000000000L + MIN_WINDOW;
			if (windowControlConsumer != null) {
				windowControlConsumer.accept(window);
			}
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
		// Example: a used value of 100,000 with a burstLimit of 1.2 gives 136,384.
		maxwindow = ((long) (used * burstLimit)) + MIN_WINDOW;
	}

	@Override
	public void setCurrentBandwidth(long bandwidth) {
		this.bandwidth = bandwidth;
	}

	@Override
	public void setUpperDelayBound(double upper) {
		// Takes effect only at the next reset, which copies MAX_GAIN into the gain.
		MAX_GAIN = upper;
	}

	@Override
	public void setLowerDelayBound(double lower) {
		MIN_GAIN = lower;
		windowGain = MIN_GAIN;
	}

	@Override
	public void setBurstLimit(double limit) {
		burstLimit = limit;
	}

	@Override
	public String getName() {
		return "BBR";
	}
}
