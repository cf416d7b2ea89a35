/*
 * Records each packet as a separate map entry keyed by source key plus sequence number and stamped
 * with a Long128 time, then answers time-window queries by scanning every entry. The recordPacket
 * overloads fill in the clock's current time or a fixed delay constant and all reach the
 * five-argument form, which first runs a time-throttled cleanup, then tries putIfAbsent at
 * sequence 0 and then a retry loop over sequence numbers. Two LongAdders count every accepted
 * packet since construction or reset and are not reduced by cleanup. Volume, count, bandwidth,
 * rate and stats queries keep entries whose timestamp lies in [currentTime - window, currentTime]
 * inclusive, while cleanup removes entries older than that window start.
 */
package org.zenrovel.cloud.network.monitor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.network.klalb.KLALBUtils;
import org.zenrovel.math.Long128;

/**
 * 基于ConcurrentHashMap的线程安全时间戳监测类实现
 * <p>
 * 设计原则：
 * 1. 使用ConcurrentHashMap确保多线程并发场景下的安全性
 * 2. 提供完整的带宽统计计算能力
 * 3. 使用原子操作和无锁数据结构提高性能
 * </p>
 *
 * @param <K> 键类型，用于区分不同数据源
 */
public class HashMapTimestampMonitor<K> implements TimestampMonitor<K> {
    /**
     * Supplies the Long128 "now" used as the default packet timestamp and as the end of every
     * default query window.
     */
    private HighAccuracyClock clock;

    @Override
    public HighAccuracyClock getClock() {
        return clock;
    }

    public HashMapTimestampMonitor(HighAccuracyClock clock) {
        this(clock, "HashMapTimestampMonitor");
    }

    public HashMapTimestampMonitor(HighAccuracyClock clock, String name) {
        // Defaults: 100 retries and a one-second cleanup threshold.
        this(clock, name, 100, 1_000_000_000L);
    }

    /**
     * cleanupThreshold plays two roles: the System.nanoTime interval between automatic cleanups
     * and the retention window those cleanups keep.
     */
    public HashMapTimestampMonitor(HighAccuracyClock clock, String name, int maxRetry, long cleanupThreshold) {
        this.clock = clock;
        this.name = name;
        this.maxRetry = maxRetry;
        this.cleanupThreshold = cleanupThreshold;
    }

    private String name;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    // 使用原子类型确保数据一致性
    private final LongAdder totalDataSize = new LongAdder();
    private final LongAdder totalPackets = new LongAdder();

    private final int maxRetry;
    private final long cleanupThreshold;

    /**
     * Each entry holds one recorded packet; a key collides only when the same source key and
     * sequence are already present.
     */
    private final ConcurrentHashMap<TimestampMonitorKey<K>, TimestampMonitorValue> entries = new ConcurrentHashMap<>();

    /**
     * 记录数据包信息（线程安全）
     * <p>
     * 使用putIfAbsent写入，键冲突时按序号重试，最多重试maxRetry次。
     * </p>
     *
     * @param key    数据源标识
     * @param count  数据包数量
     * @param length 数据包长度（字节）
     * @return 是否成功记录，重试次数用尽返回false
     */
    @Override
    public boolean recordPacket(K key, int count, int length) {
        return recordPacket(key, clock.getCurrentTimeNanos(), count, length);
    }

    @Override
    public boolean recordPacket(K key, Long128 timestamp, int count, int length) {
        // Delegates with a fixed delay constant so callers without a delay still use the
        // five-argument path.
        return recordPacket(key, timestamp, count, length, 0x1F_FFFF_FFFF_FFFFL);
    }

    @Override
    public boolean recordPacket(K key, int count, int length, long delay) {
        return recordPacket(key, clock.getCurrentTimeNanos(), count, length, delay);
    }

    @Override
    public boolean recordPacket(K key, Long128 timestamp, int count, int length, long delay) {
        // Cleanup runs inline on the recording thread once the threshold has elapsed, so an
        // occasional call pays for a full scan of the map.
        autoCleanup(cleanupThreshold);
        TimestampMonitorKey<K> monitorKey = new TimestampMonitorKey<K>(key, 0);
        TimestampMonitorValue monitorValue = new TimestampMonitorValue(monitorKey, timestamp, count, length, delay);
        // A null result means this value was inserted; totals are updated only on success so
        // failed attempts are never counted.
        if (this.entries.putIfAbsent(monitorKey, monitorValue) == null) {
            totalDataSize.add(length);
            totalPackets.increment();
            return true;
        }
        // 键冲突时按序号重试，最多maxRetry次
        for (int sequence = 0; sequence < maxRetry; sequence++) {
            monitorKey = new TimestampMonitorKey<K>(key, sequence);
            monitorValue = new TimestampMonitorValue(monitorKey, timestamp, count, length);
            if (this.entries.putIfAbsent(monitorKey, monitorValue) == null) {
                totalDataSize.add(length);
                totalPackets.increment();
                return true;
            }
        }
        // All tried sequence numbers were taken; the packet is dropped and the totals stay
        // unchanged.
        return false;
    }

    /**
     * System.nanoTime of the last cleanup; volatile so every recording thread sees resets made by
     * others.
     */
    private volatile long prev = System.nanoTime();

    private void autoCleanup(long th) {
        long curr = System.nanoTime();
        // Example with a 200_000_000 ns threshold: 250 ms after prev the check passes and cleanup
        // runs. Two threads passing together may both run it, which only repeats the removal.
        if (curr - prev > th) {
            prev = curr;
            cleanup();
        }
    }

    @Override
    public void cleanup() {
        cleanup(clock.getCurrentTimeNanos(), this.cleanupThreshold);
    }

    @Override
    public void cleanup(Long128 currentTime, long timeWindowNs) {
        Long128 startTime = currentTime.subtract(Long128.valueOf(timeWindowNs));
        // Removes only entries strictly older than the window start, so an entry exactly at the
        // start survives, matching the inclusive >= filter of the queries.
        entries.entrySet().removeIf(entry -> entry.getValue().getTimestamp().compareTo(startTime) < 0);
        // Updating prev here means an explicit cleanup also postpones the next automatic one.
        prev = System.nanoTime();
    }

    @Override
    public long calculateDataVolume(long timeWindowNs) {
        return calculateDataVolume(clock.getCurrentTimeNanos(), timeWindowNs);
    }

    @Override
    public long calculateDataVolume(Long128 currentTime, long timeWindowNs) {
        Long128 startTime = currentTime.subtract(Long128.valueOf(timeWindowNs));
        // Linear scan of all entries on each call; timestamps after currentTime are excluded as
        // well.
        return entries.values().stream()
                .filter(value -> value.getTimestamp().compareTo(startTime) >= 0 && value.getTimestamp().compareTo(currentTime) <= 0)
                .mapToLong(TimestampMonitorValue::getLength)
                .sum();
    }

    @Override
    public long calculatePacketCount(long timeWindowNs) {
        return calculatePacketCount(clock.getCurrentTimeNanos(), timeWindowNs);
    }

    @Override
    public long calculatePacketCount(Long128 currentTime, long timeWindowNs) {
        Long128 startTime = currentTime.subtract(Long128.valueOf(timeWindowNs));
        // Sums each entry's count field, so one entry may stand for several packets and zero-count
        // entries add nothing.
        return entries.values().stream()
                .filter(value -> value.getTimestamp().compareTo(startTime) >= 0 && value.getTimestamp().compareTo(currentTime) <= 0)
                .mapToLong(TimestampMonitorValue::getCount)
                .sum();
    }

    @Override
    public long calculateBandwidth(long timeWindowNs) {
        return calculateBandwidth(clock.getCurrentTimeNanos(), timeWindowNs);
    }

    @Override
    public long calculateBandwidth(Long128 currentTime, long timeWindowNs) {
        // Guards the division below; a zero or negative window yields 0.
        if (timeWindowNs <= 0) return 0;
        long dataVolume = calculateDataVolume(currentTime, timeWindowNs);
        // 转换为每秒字节数
        return (long) (dataVolume * 1_000_000_000.0 / timeWindowNs);
    }

    @Override
    public long calculatePacketRate(long timeWindowNs) {
        return calculatePacketRate(clock.getCurrentTimeNanos(), timeWindowNs);
    }

    @Override
    public long calculatePacketRate(Long128 currentTime, long timeWindowNs) {
        if (timeWindowNs <= 0) return 0;
        long dataVolume = calculatePacketCount(currentTime, timeWindowNs);
        // 转换为每秒数据包数
        return (long) (dataVolume * 1_000_000_000.0 / timeWindowNs);
    }

    @Override
    public TrafficStats calculateTrafficStats(long timeWindowNs) {
        return calculateTrafficStats(clock.getCurrentTimeNanos(), timeWindowNs);
    }

    @Override
    public TrafficStats calculateTrafficStats(Long128 currentTime, long timeWindowNs) {
        Long128 startTime = currentTime.subtract(Long128.valueOf(timeWindowNs));
        // 使用并行流和收集器提高性能
        TrafficStats stats = entries.values().parallelStream()
                .filter(value -> value.getTimestamp().compareTo(startTime) >= 0 && value.getTimestamp().compareTo(currentTime) <= 0)
                .collect(
                        TrafficStats::new,
                        (ts, value) -> {
                            ts.packetCount += value.getCount();
                            ts.totalBytes += value.getLength();
                            // Long128.ZERO in earliestTimestamp is treated as "not set yet", so
                            // the first entry seen always becomes the earliest.
                            if (ts.earliestTimestamp.equals(Long128.ZERO) || value.getTimestamp().compareTo(ts.earliestTimestamp) < 0) {
                                ts.earliestTimestamp = value.getTimestamp();
                            }
                            if (value.getTimestamp().compareTo(ts.latestTimestamp) > 0) {
                                ts.latestTimestamp = value.getTimestamp();
                            }
                        },
                        (ts1, ts2) -> {
                            ts1.packetCount += ts2.packetCount;
                            ts1.totalBytes += ts2.totalBytes;
                            // When merging, an unset side takes the other's earliest time; when
                            // both are set the smaller wins.
                            if (ts1.earliestTimestamp.equals(Long128.ZERO)) {
                                ts1.earliestTimestamp = ts2.earliestTimestamp;
                            } else if (!ts2.earliestTimestamp.equals(Long128.ZERO)) {
                                ts1.earliestTimestamp = ts1.earliestTimestamp.min(ts2.earliestTimestamp);
                            }
                            ts1.latestTimestamp = ts1.latestTimestamp.max(ts2.latestTimestamp);
                        }
                );
        // Window and end time are set after collecting so the result states which interval its
        // sums cover.
        stats.timeWindowNs = timeWindowNs;
        stats.currentTime = currentTime;
        return stats;
    }

    @Override
    public long getTotalDataSize() {
        // Lifetime total since construction or reset; unlike the window queries it includes
        // entries already removed by cleanup.
        return totalDataSize.sum();
    }

    @Override
    public long getTotalPackets() {
        return totalPackets.sum();
    }

    @Override
    public int getEntryCount() {
        // Number of entries currently retained, which cleanup keeps to roughly one threshold
        // window of packets.
        return entries.size();
    }

    @Override
    public void reset() {
        totalDataSize.reset();
        totalPackets.reset();
        entries.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append('\n');
        // The bandwidth window is capped at the cleanup threshold, since older entries may already
        // have been removed, and at one second.
        sb.append(KLALBUtils.convertIBUint(totalDataSize.sum())).append("\t").append(KLALBUtils.convertIBUint(calculateBandwidth(Math.min(cleanupThreshold, 1_000_000_000L)))).append("/s\t");
        return sb.toString();
    }

    /**
     * Demo: one thread records 1000-byte packets as fast as it can while a timer cleans up every
     * 100 ms and prints totals, bandwidth, the time spent and the entry count.
     */
    public static void main(String[] args) throws InterruptedException {

        HighAccuracyClock clk = new HighAccuracyClock();
        HashMapTimestampMonitor<Long> monitor = new HashMapTimestampMonitor<>(clk, "Monitor",100, 200_000_000);

        Thread t = new Thread(() -> {
            // Every key is new, so each packet is stored at sequence 0 without retries.
            for (long l = 0; true; ) {
                monitor.recordPacket(l++, 1, 1000);
            }
        });
        t.start();

        java.util.Timer tx = new Timer();
        tx.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long testEndTime = System.nanoTime();
                monitor.cleanup();
                System.out.println(monitor);
                // Prints the elapsed time of cleanup and printing, immediately followed by the
                // number of retained entries.
                System.out.println(String.valueOf(KLALBUtils.convertUintNanoDefalut(System.nanoTime() - testEndTime)) + monitor.entries.size());
            }
        }, 100, 100);


    }

    @Override
    public long getRecentDelay() {
        // This implementation keeps no recent-delay value and always reports 0.
        return 0L;
    }

    @Override
    public TimestampMonitorValue getRecentDelayEntry() {
        return null;
    }
}
