/*
 * Accumulates packet and byte counts from any thread. Each update() moves the counts into snapshot
 * fields, which readers see until the next update().
 */
package org.zenrovel.cloud.network.monitor;

import java.util.concurrent.atomic.LongAdder;

/**
 * Counts packets and bytes between update() calls, like DelaySampler does for delays. update()
 * takes the counts of the interval as a snapshot and starts the next interval at zero.
 */
public class BandwidthSampler {
	private final LongAdder packetCount = new LongAdder();
	private final LongAdder byteCount = new LongAdder();
	private volatile long snapshotPacketCount = 0L;
	private volatile long snapshotByteCount = 0L;

	public BandwidthSampler() {
	}

	/**
	 * 记录一个包（线程安全）
	 */
	public void recordPacket(int bytes) {
		packetCount.increment();
		byteCount.add(bytes);
	}

	/**
	 * 更新快照（应由单线程调用）
	 */
	public void update() {
		snapshotPacketCount = packetCount.sumThenReset();
		snapshotByteCount = byteCount.sumThenReset();
	}

	/**
	 * Both snapshot getters return the totals for the interval before the last update(), and they
	 * read 0 before the first update().
	 */
	public long getPacketCountSinceLastSnapshot() {
		return snapshotPacketCount;
	}

	public long getByteCountSinceLastSnapshot() {
		return snapshotByteCount;
	}
}
