/*
 * Reorders packets by a sequence number that advances by each packet's length, as TCP byte
 * sequence numbers do. sortPackets, holding a lock, passes a packet below the expected sequence
 * straight to the consumer and otherwise inserts it into a list sorted by sequence. It then scans
 * the list and releases entries that match or precede the expected value, advancing it by each
 * released length. An entry pending more than five seconds is also released, and the expected
 * value moves past it.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.zenrovel.cloud.network.ipv6.IPv6Packet;

public class SlidingWindowInformation {

	public SlidingWindowInformation(final long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	private ReentrantLock rlock = new ReentrantLock();

	public List<TcpPacketEntry> getTcps() {
		return this.tcps;
	}

	public long getSequenceNumber() {
		return this.sequenceNumber;
	}

	private List<TcpPacketEntry> tcps = new ArrayList<>();
	/**
	 * Next expected sequence; volatile so getSequenceNumber can read it without the lock.
	 */
	private volatile long sequenceNumber;

	public static class TcpPacketEntry {
		private IPv6Packet packet;
		
		private long sequenceNumber;
		private int length;
		private long addtime = System.nanoTime();

		public TcpPacketEntry(final IPv6Packet packet, final long sequenceNumber, final int length) {
			this.packet = packet;
			this.sequenceNumber = sequenceNumber;
			this.length = length;
		}

		public IPv6Packet getPacket() {
			return this.packet;
		}
		
		public long getAddtime() {
			return this.addtime;
		}

		public boolean checkTimeOut() {
			// Five seconds expressed in nanoseconds.
			if ((System.nanoTime() - this.addtime) > (5L * 1000 * 1000 * 1000)) {
				return true;
			}
			return false;
		}

		public long getSequenceNumber() {
			return this.sequenceNumber;
		}

		public int getLength() {
			return this.length;
		}

		@Override
		public String toString() {
			return "TcpPacketEntry [sequenceNumber=" + this.sequenceNumber + ", length=" + this.length + ", addtime=" + this.addtime + "]";
		}
	}

	public void sortPackets(final IPv6Packet pack, final long seq, final int length, final IPv6PacketConsumer packconsumer)
			throws IOException {
		this.rlock.lock();
		try {
			// The new entry goes before the first entry with a larger sequence, so equal sequences
			// keep arrival order. Example: with 100 and 300 queued, 200 lands at index 1.
			if (seq >= this.sequenceNumber) {
				int i = 0;
				for (i = 0; i < this.tcps.size(); ++i) {
					final TcpPacketEntry tpe = this.tcps.get(i);
					if (seq < tpe.getSequenceNumber()) {
						this.tcps.add(i, new TcpPacketEntry(pack, seq, length));
						break;
					}
				}
				// After an insert and break, the list has grown, so i is below size and the entry
				// is not appended twice.
				if (i == this.tcps.size()) {
					this.tcps.add(new TcpPacketEntry(pack, seq, length));
				}
			} else {
				packconsumer.accept(pack);
			}

			// One ascending pass can release a run. Example: expected 100, entries 100 (len 100)
			// and 200: releasing 100 moves expected to 200, and the next entry then matches.
			final Iterator<TcpPacketEntry> iterator = this.tcps.iterator();
			while (iterator.hasNext()) {
				final TcpPacketEntry tcpPacketEntry = iterator.next();
				if (tcpPacketEntry.getSequenceNumber() == this.sequenceNumber) {
					iterator.remove();
					this.sequenceNumber += tcpPacketEntry.getLength();
					packconsumer.accept(tcpPacketEntry.getPacket());
					continue;
				}
				if (tcpPacketEntry.getSequenceNumber() < this.sequenceNumber) {
					iterator.remove();
					packconsumer.accept(tcpPacketEntry.getPacket());
					continue;
				}
				if (tcpPacketEntry.checkTimeOut()) {
					iterator.remove();
					// Skips the gap: expected becomes the end of the timed-out entry, and later
					// entries are checked in the same pass.
					this.sequenceNumber = tcpPacketEntry.getSequenceNumber() + tcpPacketEntry.getLength();
					packconsumer.accept(tcpPacketEntry.getPacket());
				}
			}
		} finally {
			this.rlock.unlock();
		}
	}
}
