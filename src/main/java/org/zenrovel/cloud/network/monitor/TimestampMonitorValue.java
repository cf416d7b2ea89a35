/*
 * An immutable record of one monitor entry. Monitors such as ArrayListTimestampMonitor create it
 * and read it back through the getters when they sum windows and look up the recent delay.
 */
package org.zenrovel.cloud.network.monitor;

import org.zenrovel.math.Long128;

/**
 * One entry of a TimestampMonitor: when it was recorded (ns on the monitor's clock), how many
 * packets and bytes it carries, and a delay in ns, or NO_DELAY when the entry carries none.
 */
public class TimestampMonitorValue {

	/**
	 * Marks an entry without a delay; the same value KLALBRemoteLink uses.
	 */
	public static final long NO_DELAY = 0x1F_FFFF_FFFF_FFFFL;

	/**
	 * Within this class, only toString reads key.
	 */
	private final TimestampMonitorKey<?> key;
	private final Long128 timestamp;
	private final int count;
	private final int length;
	private final long delay;

	/**
	 * delay is stored exactly as given. Monitors compare it against NO_DELAY by value, so a real
	 * delay must never equal NO_DELAY.
	 */
	public TimestampMonitorValue(TimestampMonitorKey<?> key, Long128 timestamp, int count, int length, long delay) {
		this.key = key;
		this.timestamp = timestamp;
		this.count = count;
		this.length = length;
		this.delay = delay;
	}

	public TimestampMonitorValue(TimestampMonitorKey<?> key, Long128 timestamp, int count, int length) {
		this(key, timestamp, count, length, NO_DELAY);
	}

	/**
	 * Monitors order and search entries by comparing these timestamps with compareTo.
	 */
	public Long128 getTimestamp() {
		return timestamp;
	}

	public int getCount() {
		return count;
	}

	public int getLength() {
		return length;
	}

	public long getDelay() {
		return delay;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("TimestampMonitorValue [key=").append(key).append(", timestamp=").append(timestamp)
				.append(", count=").append(count).append(", length=").append(length).append(", delay=").append(delay).append("]")
				.toString();
	}
}
