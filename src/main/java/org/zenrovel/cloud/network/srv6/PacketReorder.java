/*
 * Passes packets to a consumer in sequence order, tracking the next expected number and an
 * ascending list of held-back entries. sortPackets, under a lock, holds the new packet or passes a
 * late one straight through, then drains held entries that are due.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.zenrovel.cloud.network.ipv6.IPv6Packet;

public class PacketReorder {

	public PacketReorder(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	private ReentrantLock rlock = new ReentrantLock();
	private List<TcpPacketEntry> tcps = new ArrayList<PacketReorder.TcpPacketEntry>();
	private volatile long sequenceNumber;

	public List<TcpPacketEntry> getTcps() {
		return tcps;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public static class TcpPacketEntry {
		private IPv6Packet packet;
		private long sequenceNumber;
		private long addtime = System.nanoTime();

		public TcpPacketEntry(IPv6Packet packet, long sequenceNumber) {
			this.packet = packet;
			this.sequenceNumber = sequenceNumber;
		}

		public IPv6Packet getPacket() {
			return packet;
		}

		public long getAddtime() {
			return addtime;
		}

		/**
		 * 10e6 nanoseconds is 10 ms; an entry held longer than that is released even if earlier
		 * numbers never arrived.
		 */
		public boolean checkTimeOut() {
			if ((System.nanoTime() - addtime) > 10e6) {
				return true;
			}
			return false;
		}

		public long getSequenceNumber() {
			return sequenceNumber;
		}

	}

	// 将接收到的包根据Sequence ID进行排序
	public void sortPackets(IPv6Packet pack, long seq, IPv6PacketConsumer packconsumer)
			throws IOException {
		// 可能会有多个线程同时调用该函数
		rlock.lock();
		try {
			// Packets below the expected number are late or duplicates and are delivered at once;
			// others are inserted before the first larger number, after any equal ones.
			if (seq >= sequenceNumber) {

				boolean b = false;
				for (int i = 0; i < tcps.size(); i++) {
					TcpPacketEntry tpe = tcps.get(i);
					if (seq < tpe.getSequenceNumber()) {
						tcps.add(i, new TcpPacketEntry(pack, seq));
						b = true;
						break;
					}
				}
				if (!b)
					tcps.add(new TcpPacketEntry(pack, seq));
			} else 
				packconsumer.accept(pack);
			

			// Example: expected 5 with 6 and 7 held; packet 5 arrives and is inserted first, and
			// the scan delivers 5, 6 and 7, leaving the expected number at 8. A timed-out entry
			// moves the expected number to one past its own.
			for (Iterator<TcpPacketEntry> it = tcps.iterator(); it.hasNext();) {
				TcpPacketEntry tcp = it.next();
				if (tcp.getSequenceNumber() == sequenceNumber) {
					it.remove();
					sequenceNumber++;
					packconsumer.accept(tcp.getPacket());
				} else if (tcp.getSequenceNumber() < sequenceNumber) {
					it.remove();
					packconsumer.accept(tcp.getPacket());
				} else if (tcp.checkTimeOut()) {
					it.remove();
					sequenceNumber = tcp.getSequenceNumber() + 1;
					packconsumer.accept(tcp.getPacket());
				}
			}

		} finally {

			rlock.unlock();

		}

	}

}
