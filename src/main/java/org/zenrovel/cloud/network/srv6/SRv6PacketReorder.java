/*
 * Delivers packets to a consumer in ascending sequence order, even when they arrive out of order.
 * put stores each packet in a concurrent map keyed by its sequence and then calls runOrdering.
 * Under a lock, runOrdering drains consecutive entries starting at seqptr and hands each one to
 * the consumer once. When delivery stalls longer than jumpTime, seqptr skips ahead to the lowest
 * cached sequence and draining repeats. After the lock is released, entries cached longer than
 * maxCacheingTime are dropped.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.zenrovel.cloud.network.ipv6.IPv6Packet;

public class SRv6PacketReorder {

	private IPv6PacketConsumer packetConsumer;

	public SRv6PacketReorder(final IPv6PacketConsumer packetConsumer) {
		this.packetConsumer = packetConsumer;
	}

	/**
	 * Nanoseconds: 400 * 1000 * 1000 ns is 0.4 s of stall before seqptr may jump.
	 */
	private long jumpTime = 400L * 1000 * 1000;

	/**
	 * Five seconds in nanoseconds; older entries are evicted at the end of runOrdering.
	 */
	private long maxCacheingTime = 5L * 1000 * 1000 * 1000;

	private class PacketTimeEntry {
		private IPv6Packet packet;

		private boolean accepted = false;

		private long addTime;

		public PacketTimeEntry(final IPv6Packet packet) {
			this.packet = packet;
			this.addTime = System.nanoTime();
		}
	}

	private Map<Long, PacketTimeEntry> map = new ConcurrentHashMap<>();

	private long orderTime = System.nanoTime();

	/**
	 * Next sequence expected for delivery; starts at 0.
	 */
	private AtomicLong seqptr = new AtomicLong();

	public void put(final IPv6Packet pack, final long sequence) throws IOException {
		this.map.put(sequence, new PacketTimeEntry(pack));
		runOrdering();
	}

	private ReentrantLock orderLock = new ReentrantLock();

	public void runOrdering() throws IOException {
		this.orderLock.lock();
		boolean again = false;
		try {
			do {
				again = false;
				while (true) {
					// Removing the entry, not just reading it, keeps a later pass from delivering
					// it again.
					final PacketTimeEntry entry = this.map.remove(Long.valueOf(this.seqptr.get()));
					if (entry == null) {
						break;
					}
					System.out.println("Ord:" + entry.packet.getFlowLabel() + " " + this.seqptr.get());
					this.seqptr.getAndIncrement();
					// Each delivery restarts the stall timer tested below.
					this.orderTime = System.nanoTime();
					if ((this.packetConsumer != null) && !entry.accepted) {
						entry.accepted = true;
						this.packetConsumer.accept(entry.packet);
					}
				}
				// No progress for too long: skip ahead to the lowest cached sequence
				final long now = System.nanoTime();
				// The wait counts from the later of the last delivery and the arrival of the oldest
				// packet cached at or beyond seqptr. With none cached there, no jump is made.
				long waitStart = now;
				for (final Map.Entry<Long, PacketTimeEntry> ent : this.map.entrySet()) {
					if ((ent.getKey() >= this.seqptr.get()) && ((ent.getValue().addTime - waitStart) < 0)) {
						waitStart = ent.getValue().addTime;
					}
				}
				// Example: the last delivery was 500 ms ago and the oldest pending packet arrived
				// 450 ms ago; both exceed 400 ms, so the pointer jumps.
				if (((now - this.orderTime) > this.jumpTime) && ((now - waitStart) > this.jumpTime)) {
					this.orderTime = now;
					long minKey = Long.MAX_VALUE;
					for (final Long ent : this.map.keySet()) {
						if ((ent >= this.seqptr.get()) && (ent < minKey)) {
							minKey = ent;
						}
					}
					this.seqptr.set(minKey);
					// Loop again so packets following the new seqptr are drained in the same call.
					again = true;
				}
			} while (again);
		} finally {
			this.orderLock.unlock();
		}
		// Runs outside the lock; the ConcurrentHashMap iterator tolerates puts from other threads
		// during the scan.
		final Iterator<PacketTimeEntry> iterator = this.map.values().iterator();
		while (iterator.hasNext()) {
			final PacketTimeEntry entry = iterator.next();
			if ((System.nanoTime() - entry.addTime) > this.maxCacheingTime) {
				iterator.remove();
			}
		}
	}
}
