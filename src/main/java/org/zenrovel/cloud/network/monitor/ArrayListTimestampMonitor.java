/*
 * Keeps traffic records in a list sorted by timestamp and answers window queries over it.
 * recordPacket first runs autoCleanup, which trims the list at most once per cleanupThreshold of
 * System.nanoTime, then inserts the entry at its sorted place and adds to the lifetime counters.
 * Every window query funnels into calculateTrafficStats, which binary-searches both window edges
 * under the read lock and sums only the entries between them. The volume, count, bandwidth and
 * rate methods just read fields of that result. recentDelayEntry is written under the write lock
 * but read without it, which is why it is volatile.
 */
package org.zenrovel.cloud.network.monitor;

import java.util.ArrayList;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.network.klalb.KLALBUtils;
import org.zenrovel.math.Long128;

/**
 * TimestampMonitor over a list kept in timestamp order, guarded by a read-write lock. Windows are
 * found by binary search and cleanup drops from the head. Unlike HashMapTimestampMonitor it tracks
 * delays: the newest retained entry that carries a delay is kept for getRecentDelay().
 *
 * @param <K> 键类型，用于区分不同数据源
 */
public class ArrayListTimestampMonitor<K> implements TimestampMonitor<K> {
	/**
	 * Supplies the Long128 nanosecond timestamps stored in entries, and the current time for every
	 * overload that takes no timestamp.
	 */
	private final HighAccuracyClock clock;
	private String name;
	private final long cleanupThreshold;

	/**
	 * Sorted by timestamp in ascending order. Equal timestamps stay in insertion order, because
	 * new entries are placed after their equals.
	 */
	private final ArrayList<TimestampMonitorValue> entries = new ArrayList<>();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * The lifetime totals live outside the lock, and LongAdder lets concurrent recorders add to
	 * them without contention.
	 */
	private final LongAdder totalDataSize = new LongAdder();
	private final LongAdder totalPackets = new LongAdder();
	private volatile TimestampMonitorValue recentDelayEntry;
	/**
	 * Holds System.nanoTime of the last cleanup. It starts at construction, so the first automatic
	 * cleanup comes one threshold later.
	 */
	private volatile long prev = System.nanoTime();

	/**
	 * Same parameters as HashMapTimestampMonitor. maxRetry is accepted for that reason only: a list
	 * holds equal keys, so a record never collides. cleanupThreshold is both the System.nanoTime gap
	 * between automatic cleanups and the retention window on the clock.
	 */
	public ArrayListTimestampMonitor(HighAccuracyClock clock, String name, int maxRetry, long cleanupThreshold) {
		this.clock = clock;
		this.name = name;
		this.cleanupThreshold = cleanupThreshold;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public HighAccuracyClock getClock() {
		return clock;
	}

	@Override
	public boolean recordPacket(K key, int packetCount, int dataSize) {
		return recordPacket(key, clock.getCurrentTimeNanos(), packetCount, dataSize);
	}

	@Override
	public boolean recordPacket(K key, Long128 timestamp, int packetCount, int dataSize) {
		return recordPacket(key, timestamp, packetCount, dataSize, TimestampMonitorValue.NO_DELAY);
	}

	@Override
	public boolean recordPacket(K key, int packetCount, int dataSize, long delay) {
		return recordPacket(key, clock.getCurrentTimeNanos(), packetCount, dataSize, delay);
	}

	@Override
	public boolean recordPacket(K key, Long128 timestamp, int packetCount, int dataSize, long delay) {
		autoCleanup();
		TimestampMonitorValue v = new TimestampMonitorValue(new TimestampMonitorKey<K>(key, 0), timestamp, packetCount,
				dataSize, delay);
		lock.writeLock().lock();
		try {
			// Usually appended; an older timestamp is inserted after its equals.
			int i = entries.size();
			// The binary search runs only when the new timestamp is older than the last entry.
			// Example: with stamps 10, 20, 20, 30 and a new 20, firstAfter gives 3 and the entry
			// goes just before 30.
			if (i > 0 && entries.get(i - 1).getTimestamp().compareTo(timestamp) > 0) {
				i = firstAfter(timestamp);
			}
			entries.add(i, v);
			// A delay entry replaces the recent one only if its timestamp is not older, so a late
			// out-of-order delay never hides a newer one. On a tie, the later record wins.
			if (delay != TimestampMonitorValue.NO_DELAY
					&& (recentDelayEntry == null || recentDelayEntry.getTimestamp().compareTo(timestamp) <= 0)) {
				recentDelayEntry = v;
			}
		} finally {
			lock.writeLock().unlock();
		}
		// The totals are added after the lock is released, so for a moment they can differ from
		// what the list holds.
		totalDataSize.add(dataSize);
		totalPackets.add(packetCount);
		return true;
	}

	/**
	 * Index of the first entry stamped at or after t; the caller holds the lock.
	 */
	private int firstAtOrAfter(Long128 t) {
		// This is a lower bound: with stamps 10, 20, 20, 30 and t = 20 it returns 1.
		int lo = 0, hi = entries.size();
		while (lo < hi) {
			// The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
			int mid = (lo + hi) >>> 1;
			if (entries.get(mid).getTimestamp().compareTo(t) < 0) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/**
	 * Index of the first entry stamped after t; the caller holds the lock.
	 */
	private int firstAfter(Long128 t) {
		// This is an upper bound: with the same stamps and t = 20 it returns 3, so the range from
		// firstAtOrAfter up to firstAfter covers every equal stamp.
		int lo = 0, hi = entries.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (entries.get(mid).getTimestamp().compareTo(t) <= 0) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	private void autoCleanup() {
		long curr = System.nanoTime();
		if (curr - prev > cleanupThreshold) {
			prev = curr;
			cleanup();
		}
	}

	@Override
	public void cleanup() {
		cleanup(clock.getCurrentTimeNanos(), cleanupThreshold);
	}

	@Override
	public void cleanup(Long128 timestamp, long timewindowns) {
		// Entries strictly older than timestamp - timewindowns are dropped.
		Long128 start = timestamp.subtract(Long128.valueOf(timewindowns));
		lock.writeLock().lock();
		try {
			// Because the list is sorted, the entries to drop always form a prefix, removed in one
			// shift. Example: timestamp 100 and window 30 give a start of 70, so an entry at 69
			// goes and one at 70 stays.
			entries.subList(0, firstAtOrAfter(start)).clear();
			TimestampMonitorValue r = recentDelayEntry;
			// The recent delay is forgotten once it falls out of the window, so getRecentDelay
			// returns 0 rather than a stale value.
			if (r != null && r.getTimestamp().compareTo(start) < 0) {
				recentDelayEntry = null;
			}
		} finally {
			lock.writeLock().unlock();
		}
		// An explicit cleanup also restarts the interval that autoCleanup measures.
		prev = System.nanoTime();
	}

	/**
	 * Sums the entries stamped within [timestamp - timewindowns, timestamp].
	 */
	@Override
	public TrafficStats calculateTrafficStats(Long128 timestamp, long timewindowns) {
		TrafficStats stats = new TrafficStats();
		Long128 start = timestamp.subtract(Long128.valueOf(timewindowns));
		lock.readLock().lock();
		try {
			// Both window edges are inclusive. Example: stamps 50, 70, 100, 110 with timestamp 100
			// and window 30 give from = 1 and to = 3, which sums the entries at 70 and 100.
			int from = firstAtOrAfter(start);
			int to = firstAfter(timestamp);
			for (int i = from; i < to; i++) {
				TimestampMonitorValue v = entries.get(i);
				stats.packetCount += v.getCount();
				stats.totalBytes += v.getLength();
			}
			// For an empty window, earliestTimestamp and latestTimestamp keep their defaults.
			if (from < to) {
				stats.earliestTimestamp = entries.get(from).getTimestamp();
				stats.latestTimestamp = entries.get(to - 1).getTimestamp();
			}
		} finally {
			lock.readLock().unlock();
		}
		// These two fields are set even when the window is empty.
		stats.timeWindowNs = timewindowns;
		stats.currentTime = timestamp;
		return stats;
	}

	@Override
	public TrafficStats calculateTrafficStats(long timewindowns) {
		return calculateTrafficStats(clock.getCurrentTimeNanos(), timewindowns);
	}

	@Override
	public long calculateDataVolume(long timewindowns) {
		return calculateDataVolume(clock.getCurrentTimeNanos(), timewindowns);
	}

	@Override
	public long calculateDataVolume(Long128 timestamp, long timewindowns) {
		return calculateTrafficStats(timestamp, timewindowns).totalBytes;
	}

	@Override
	public long calculatePacketCount(long timewindowns) {
		return calculatePacketCount(clock.getCurrentTimeNanos(), timewindowns);
	}

	@Override
	public long calculatePacketCount(Long128 timestamp, long timewindowns) {
		return calculateTrafficStats(timestamp, timewindowns).packetCount;
	}

	@Override
	public long calculateBandwidth(long timewindowns) {
		return calculateBandwidth(clock.getCurrentTimeNanos(), timewindowns);
	}

	@Override
	public long calculateBandwidth(Long128 timestamp, long timewindowns) {
		// bytes per second over the window; a non-positive window gives 0
		return calculateTrafficStats(timestamp, timewindowns).getBandwidth();
	}

	@Override
	public long calculatePacketRate(long timewindowns) {
		return calculatePacketRate(clock.getCurrentTimeNanos(), timewindowns);
	}

	@Override
	public long calculatePacketRate(Long128 timestamp, long timewindowns) {
		return calculateTrafficStats(timestamp, timewindowns).getPacketsPerSecond();
	}

	/**
	 * The delay of the newest retained entry that carries one, or 0 if there is none.
	 */
	@Override
	public long getRecentDelay() {
		// The volatile field is read once, so a concurrent cleanup that sets it to null cannot
		// strike between the null check and the use.
		TimestampMonitorValue r = recentDelayEntry;
		return r == null ? 0L : r.getDelay();
	}

	@Override
	public TimestampMonitorValue getRecentDelayEntry() {
		return recentDelayEntry;
	}

	/**
	 * Lifetime totals; cleanup() does not lower them, reset() does.
	 */
	@Override
	public long getTotalDataSize() {
		return totalDataSize.sum();
	}

	@Override
	public long getTotalPackets() {
		return totalPackets.sum();
	}

	@Override
	public int getEntryCount() {
		lock.readLock().lock();
		try {
			return entries.size();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void reset() {
		lock.writeLock().lock();
		// Unlike cleanup, reset also clears the lifetime totals and the recent delay entry.
		try {
			entries.clear();
			recentDelayEntry = null;
			totalDataSize.reset();
			totalPackets.reset();
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append('\n');
		// Bandwidth is measured over the shorter of the retention window and one second, because
		// entries older than the retention window may already have been dropped.
		sb.append(KLALBUtils.convertIBUint(totalDataSize.sum())).append("\t")
				.append(KLALBUtils.convertIBUint(calculateBandwidth(Math.min(cleanupThreshold, 1_000_000_000L)))).append("/s\t");
		return sb.toString();
	}
}
