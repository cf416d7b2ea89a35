/*
 * Derives a send window from acknowledgements, DCTCP style. Each putAck folds the sample into a
 * minimum RTT, a smoothed RTT and a variance, which give the RTO, and it adds up acknowledged
 * bytes and ECN-marked bytes. Once per period of at least max(2 ms, 2 × RTTMin), the marked
 * fraction feeds alpha. Then the congestion window either shrinks or grows by 4000, and the result
 * goes to the window consumer. Only acknowledgements move the window; loss and bandwidth reports
 * leave state unchanged.
 */
package org.zenrovel.cloud.network.congestion;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class DCTCPCongestionAlgorithm implements CongestionAlgorithm {
	/**
	 * BIAS is the period floor in nanoseconds; with RTTMin at 500 µs the period is max(2 000 000,
	 * 1 000 000), which is 2 ms.
	 */
	private static final long BURST_TIME = 1_000_000, BIAS = 2_000_000;
	private static long MIN_SPEED = 64 * 1024, MIN_WINDOW = 64 * 128;
	private Consumer<Long> windowControlConsumer;

	/**
	 * 设置初始窗口大小更新器,用于为CC算法实现初始化窗口大小 同时在CC算法发生拥塞时,进行窗口大小的缩减或设定
	 * 
	 * @param windowControlConsumer
	 */
	@Override
	public void setWindowControlConsumer(Consumer<Long> windowControlConsumer) {
		this.windowControlConsumer = windowControlConsumer;
	}

	private AtomicBoolean firstUpdate = new AtomicBoolean(true);
	/**
	 * Floor of the variance term in the RTO: 100 ms in nanoseconds.
	 */
	private long MIN_RTTVAR = 100_000_000;
	private volatile long RTTMin = 1_000_000_000, RTTVar = 1_000_000_000, RTTAvg = 1_000_000_000;
	/**
	 * ECNAvg2 is the marked fraction of the last period, and alpha is its moving average with
	 * weight 1/16.
	 */
	private double ECNAvg2 = 0, alpha = 0;
	private volatile AtomicLong ECNSize = new AtomicLong(0), TotalSize = new AtomicLong(0);

	private volatile long RTO = 1_000_000_000;
	private volatile long window = MIN_WINDOW, windowUsed = MIN_WINDOW;
	private volatile long congressWindowSize = MIN_WINDOW;
	private long RTTstartTime = System.nanoTime();
	private double MAX_GAIN = 2.8853900817779;
	private double MIN_GAIN = 1.2;

	@Override
	public void reset() {
		// Only the published window is restored; the congestion window and RTT estimates keep
		// their values, and the next update republishes the congestion window.
		this.window = MIN_WINDOW;
		if (this.windowControlConsumer != null) {
			this.windowControlConsumer.accept(this.window);
		}
	}

	@Override
	public synchronized void putAck(long packetSize, long latencyns, boolean ecn) {
		// (QUIC) 计算RTT平均值和RTTVAR
		if (latencyns <= RTTMin) {
			// 保证RTTMin严格单调递减接近最小值
			RTTMin = latencyns;
		} else {
			// 指数滑动回归去除异常值
			RTTMin = (RTTMin * 99999 + latencyns) / 100000;
		}
		// The first sample seeds the average, with a variance of half of it.
		if (firstUpdate.compareAndSet(true, false)) {
			// 初始化
			RTTAvg = latencyns;
			RTTVar = (latencyns) / 2;
		} else {
			// QUIC标准
			RTTVar = (3 * RTTVar + Math.abs(RTTAvg - latencyns)) / 4;
			RTTAvg = (7 * RTTAvg + latencyns) / 8;
		}
		// A first sample of 10 ms gives an RTTAvg of 10 ms and an RTTVar of 5 ms, so the RTO is 10
		// + max(100, 20) = 110 ms.
		this.RTO = RTTAvg + Math.max(MIN_RTTVAR, 4 * RTTVar);
		// 更新ECN标记收集
		if (ecn) {
			ECNSize.addAndGet(packetSize);
		}
		TotalSize.addAndGet(packetSize);

		// (DCTCP) 按RTT周期更新ECN标记比例
		long curr = System.nanoTime();
		if (curr - RTTstartTime > Math.max(BIAS, 2 * RTTMin)) {
			RTTstartTime = curr;
			// 更新ewma,每RTT更新一次
			long totalSize = TotalSize.getAndSet(0), ecnSize = ECNSize.getAndSet(0);
			// A period with no bytes keeps the previous ECNAvg2 and alpha, and the check below
			// reuses them.
			if (totalSize != 0) {
				ECNAvg2 = ((double) ecnSize / (double) totalSize);
				// With alpha 0 and a fraction of 0.8, alpha becomes 0.05.
				alpha = (alpha * 15 + ECNAvg2) / 16;
			}

			if (ECNAvg2 > 0.5) {
				// 超过标记阈值,引导拥塞,直接缩减窗口
				if (this.congressWindowSize > MIN_WINDOW) {
					// Shrinks by alpha/10: with alpha 0.05, a window of 100000 becomes 99500,
					// never below MIN_WINDOW.
					this.congressWindowSize = Math.max(MIN_WINDOW, (long) (this.congressWindowSize * (1 - alpha / 10.0)));
					updateWindowSize();
				}
			} else if (windowUsed * 3 >= this.congressWindowSize) {
				// 在未发生拥塞的情况下,再进行窗口拥塞调节
				// 且发送窗口达到设定窗口值时,再进行调节增大速度,防止产生大量上下文频繁切换
				this.congressWindowSize += (4000);
				// Growth needs usage × 3 ≥ the congestion window; with a 30000 window, 10000 in
				// flight is enough.
				updateWindowSize();
			}
		}

	}

	private void updateWindowSize() {
		this.window = Math.max(this.congressWindowSize, MIN_WINDOW);
		if (this.windowControlConsumer != null) {
			this.windowControlConsumer.accept(this.window);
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
		windowUsed = used;
	}

	@Override
	public void setCurrentBandwidth(long bandwidth) {

	}

	@Override
	public String getName() {
		return "DCTCP";
	}
}
