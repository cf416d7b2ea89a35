/*
 * Drops repeated packets that share a sequence number and length. sortPackets passes packets with
 * no length straight to the consumer. For the rest, holding a lock, it first evicts records older
 * than one second and then looks up the sequence. A packet with a new sequence, or a known
 * sequence with a different length, is recorded, forwarded and reported true. A repeat with the
 * same length is not forwarded and is reported false.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.zenrovel.cloud.network.ipv6.IPv6Packet;

public class TCPTransimitAgent {

	private ReentrantLock rlock = new ReentrantLock();

	public Map<Long, TcpPacketEntry> getTcps() {
		return this.tcps;
	}

	private Map<Long, TcpPacketEntry> tcps = new ConcurrentHashMap<>();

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
			// One second in nanoseconds; 10^9 still fits in an int.
			if ((System.nanoTime() - this.addtime) > (1000 * 1000 * 1000)) {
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

	public boolean sortPackets(final IPv6Packet pack, final long seq, final int length, final IPv6PacketConsumer packconsumer) throws IOException {
		if (length <= 0) {
			packconsumer.accept(pack);
			return true;
		}
		this.rlock.lock();
		try {
			TcpPacketEntry tpe;
			Set<Map.Entry<Long, TcpPacketEntry>> et = this.tcps.entrySet();
			Iterator<Map.Entry<Long, TcpPacketEntry>> iterator = et.iterator();
			while (iterator.hasNext()) {
				final Map.Entry<Long, TcpPacketEntry> entry = iterator.next();
				// Evicting before the lookup means a copy arriving more than a second after the
				// first one is forwarded again.
				if (entry.getValue().checkTimeOut()) {
					iterator.remove();
				}
			}

			tpe = this.tcps.get(seq);
			if (tpe == null) {
				this.tcps.put(seq, new TcpPacketEntry(pack, seq, length));
				packconsumer.accept(pack);
				return true;
			} else if (tpe.getLength() == length) {
				return false;
			} else {
				this.tcps.put(seq, new TcpPacketEntry(pack, seq, length));
				packconsumer.accept(pack);
				return true;
			}
		} finally {
			this.rlock.unlock();
		}
	}
}
