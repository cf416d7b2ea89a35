/*
 * Collects delay samples from any number of threads and turns them, on each periodic update(),
 * into per-period average, minimum, maximum and jitter values. recordDelay only touches lock-free
 * adders, CAS-maintained min/max cells and the last-sample field. update() drains those
 * accumulators with sumThenReset/getAndSet, stores the raw totals as a snapshot and publishes
 * derived values into volatile fields that the getters read. Because draining happens one
 * accumulator at a time, a sample recorded during update() may be counted in one period's total
 * and the next period's count.
 */
package org.zenrovel.cloud.network.monitor;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public class DelaySampler {
    private final LongAdder totalDelayNanos = new LongAdder();
    private final LongAdder packetCount = new LongAdder();
    /**
     * Starts at Long.MAX_VALUE so the first sample of a period always replaces it; update()
     * restores the same starting value after reading.
     */
    private final AtomicLong minDelayNanos = new AtomicLong(Long.MAX_VALUE);
    /**
     * Starts at 0 so any positive sample replaces it; a period of only negative delays would leave
     * 0 here.
     */
    private final AtomicLong maxDelayNanos = new AtomicLong(0L);
    // 快照变量（volatile保证可见性）
    private volatile long snapshotTotalDelay = 0L;
    private volatile long snapshotPacketCount = 0L;
    private volatile long snapshotMinDelay = 0L;
    private volatile long snapshotMaxDelay = 0L;
    private volatile long lastSnapshotTime = 0L;

    private volatile long currentAvgDelayNanos = 0L;
    private volatile long currentMinDelayNanos = 0L;
    private volatile long currentMaxDelayNanos = 0L;
    private volatile long currentJitterNanos = 0L;
    /**
     * Previous sample in this period; 0 means "none yet", so the first sample after construction
     * or update() adds no jitter (a real 0 delay is treated the same way).
     */
    private volatile long lastDelayNanos = 0L;
    private final LongAdder jitterSumAbs = new LongAdder();

    public DelaySampler() {
    }


    /**
     * 记录一次延迟样本（纳秒）
     */
    public void recordDelay(long delayNanos) {
        packetCount.increment();
        totalDelayNanos.add(delayNanos);
        // 更新最小值
        updateMin(delayNanos);
        // 更新最大值
        updateMax(delayNanos);

        // Reads the shared field once so the difference and the later overwrite use a consistent
        // previous value for this thread.
        long last = lastDelayNanos;
        if (last != 0) {
            // Jitter is the sum of absolute differences between consecutive samples, e.g. samples
            // 10, 14, 11 add |14-10| + |11-14| = 7.
            jitterSumAbs.add(Math.abs(delayNanos - last ));
        }

        lastDelayNanos = delayNanos;
    }

    /**
     * CAS loop: returns as soon as the sample is not lower, and retries only when another thread
     * changed the minimum between get and compareAndSet.
     */
    private void updateMin(long delayNanos) {
        long min;
        do {
            min = minDelayNanos.get();
            if (delayNanos >= min) {
                return; // 当前值不是新最小值
            }
        } while (!minDelayNanos.compareAndSet(min, delayNanos));
    }

    private void updateMax(long delayNanos) {
        long max;
        do {
            max = maxDelayNanos.get();
            if (delayNanos <= max) {
                return; // 当前值不是新最大值
            }
        } while (!maxDelayNanos.compareAndSet(max, delayNanos));
    }

    /**
     * 周期性更新快照（应由单线程调用）
     */
    public void update() {
        long now = System.nanoTime();
        long currPackets = packetCount.sumThenReset();
        long currTotalDelay = totalDelayNanos.sumThenReset();
        long currJitterSum = jitterSumAbs.sumThenReset();
        // getAndSet reads and resets in one step so a concurrent smaller sample goes either to
        // this period or the next, never lost.
        long currMin = minDelayNanos.getAndSet(Long.MAX_VALUE);
        long currMax = maxDelayNanos.getAndSet(0L);

        double intervalSec = (lastSnapshotTime == 0) ? 1.0
                : (now - lastSnapshotTime) / 1_000_000_000.0;
        if (intervalSec <= 0) intervalSec = 1.0;

        // 保存快照
        this.snapshotPacketCount = currPackets;
        this.snapshotTotalDelay = currTotalDelay;
        this.snapshotMinDelay = currMin;
        this.snapshotMaxDelay = currMax;

        // 计算统计值
        if (currPackets > 0) {
            // Integer average of the period, e.g. total 3000 ns over 3 packets gives 1000 ns.
            currentAvgDelayNanos = (long) ((double) currTotalDelay / currPackets);
            currentMinDelayNanos = currMin;
            currentMaxDelayNanos = currMax;
            if (currJitterSum > 0 && currPackets > 1){
                // n samples give n-1 differences, so e.g. a jitter sum of 7 over 3 packets gives
                // 7/2 = 3 ns after truncation.
                currentJitterNanos = (long) ((double) currJitterSum / (currPackets - 1));
            } else {
                currentJitterNanos = 0;
            }
        } else {
            // With no samples all outputs become 0, so readers never see the Long.MAX_VALUE
            // starting value of the minimum.
            currentAvgDelayNanos = 0L;
            currentMinDelayNanos = 0L;
            currentMaxDelayNanos = 0L;
            currentJitterNanos = 0L;
        }

        // 在 update() 中处理跨周期抖动
        lastDelayNanos = 0L;
        lastSnapshotTime = now;
    }

    // ============ Getter 方法 ============
    public long getAvgDelayNanos() {
        return currentAvgDelayNanos;
    }

    public long getMinDelayNanos() {
        return currentMinDelayNanos;
    }

    public long getMaxDelayNanos() {
        return currentMaxDelayNanos;
    }

    public long getJitterNanos() {
        return currentJitterNanos;
    }

    /**
     * Raw count and total from the most recent update(), used by callers to decide whether the
     * period had usable samples.
     */
    public long getSnapshotPacketCount() {
        return snapshotPacketCount;
    }

    public long getSnapshotTotalDelay() {
        return snapshotTotalDelay;
    }

}
