/*
 * Provides the receiving half of a KLTP stream as both an InputStream and a ReadableByteChannel.
 * Arriving DATA and DATAFIN packets come in through accept, are stored in a receive window keyed
 * by sequence number, and are each acknowledged to the remote address with the
 * congestion-experienced flag echoed back. Readers take packets from that window strictly in
 * sequence order, starting at 0, and copy bytes out of the current packet. A packet with no
 * payload marks the end of the stream, so every read after it returns -1.
 */
package org.zenrovel.cloud.network.kltp;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.zenrovel.cloud.network.congestion.ReceivePacketSlidingWindow;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.klalb.KLALBController;

public class KLTPInputStream extends InputStream implements KLTPPacketConsumer, ReadableByteChannel {

	private KLALBController controller;

	private IPv6Address remoteaddr;

	public IPv6Address getRemoteAddress() {
		return remoteaddr;
	}

	/**
	 * Registration happens before the constructor returns, so accept can be called on this stream
	 * as soon as it exists.
	 */
	public KLTPInputStream(KLALBController controller, IPv6Address remoteaddr, UUID uuid) throws BindException {
		this.controller = controller;
		this.streamUUID = uuid;
		this.remoteaddr = remoteaddr;
		controller.getKLTPregister().registerReceiveStream(this);
	}

	/**
	 * Holds arrived packets by sequence number until a reader takes them in order, whatever order
	 * they arrived in.
	 */
	private ReceivePacketSlidingWindow<Long, KLTPPacket> recvMap = new ReceivePacketSlidingWindow<>((long) Integer.MAX_VALUE, -20);

	/**
	 * Sequence number of the next packet to take; it starts at 0, the same value the sending side
	 * gives its first packet.
	 */
	private AtomicLong inputcount = new AtomicLong();
	/**
	 * Packet currently being read from; once it is the empty end marker it is kept, so later reads
	 * keep seeing end of stream.
	 */
	private KLTPPacket dataPack = null;

	@Override
	public int read() throws IOException {

		// A new packet is fetched only when none is held or the held one is used up; an empty
		// end-marker packet is never replaced.
		if (dataPack == null || (!dataPack.getKLTPData().hasRemaining() && dataPack.getDataSize() != 0)) {
			dataPack = nextPacket(true);
		}
		if (dataPack.getDataSize() == 0) {
			return -1;
		}
		return dataPack.getKLTPData().get() & 0xFF;
	}

	/**
	 * Takes the packet with the expected sequence number, blocking with or without the timeout, or
	 * polling when block is false; null means nothing was ready.
	 */
	private KLTPPacket nextPacket(boolean block) throws IOException {
		try {
			KLTPPacket dtp2 = null;
			if (block) {
				if (soTimeout == 0) {
					dtp2 = recvMap.take(inputcount.get());
				} else {
					dtp2 = recvMap.take(inputcount.get(), soTimeout);
				}
			} else {
				dtp2 = recvMap.poll(inputcount.get());
			}
			if (dtp2 == null) {
				return null;
			}
			// The expected sequence advances only after a packet was actually obtained, so a
			// failed poll retries the same number.
			inputcount.setPlain(inputcount.getPlain() + 1);
			dtp2.getDataSize();
			return dtp2;
		} catch (SocketTimeoutException e) {
			// A read timeout ends the stream: the window is closed and the stream unregistered
			// before the exception propagates.
			close0();
			throw e;
		}
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		if (!dst.hasRemaining()) {
			return 0;
		}
		int totalRead = 0;
		try {
			// Only this first fetch blocks; later packets in the loop are polled, so the call
			// returns what is ready instead of waiting to fill dst.
			if (dataPack == null || (!dataPack.getKLTPData().hasRemaining() && dataPack.getDataSize() != 0)) {
				dataPack = nextPacket(true);
			}
			if (dataPack.getDataSize() == 0) {
				return -1;
			}
			while (dst.hasRemaining()) {
				ByteBuffer src = dataPack.getKLTPData();
				if (!src.hasRemaining()) {
					// If no packet is ready, dataPack becomes null and the next read blocks for
					// it; an end marker is kept and ends this read.
					dataPack = nextPacket(false);
					if (dataPack == null) {
						break;
					}
					if (dataPack.getDataSize() == 0) {
						break;
					}
					src = dataPack.getKLTPData();
				}
				int bytesToCopy = Math.min(src.remaining(), dst.remaining());
				int srcOldLimit = src.limit();
				int dstOldLimit = dst.limit();
				try {
					// Both limits are cut to the copy size so put moves exactly that many bytes;
					// with 300 left in src and 100 room in dst, 100 are copied.
					src.limit(src.position() + bytesToCopy);
					dst.limit(dst.position() + bytesToCopy);
					dst.put(src);
					totalRead += bytesToCopy;
				} finally {
					// restore limit
					src.limit(srcOldLimit);
					dst.limit(dstOldLimit);
				}
			}
		} catch (SocketTimeoutException e) {
			close0();
			throw e;
		} catch (BufferOverflowException e) {
			throw new IOException("Buffer overflow in KLTPInputStream.read", e);
		}
		// Returns -1 only when nothing was copied; a read that reaches the end marker after
		// copying data reports that data first.
		return totalRead > 0 ? totalRead : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return read(ByteBuffer.wrap(b, off, len));
	}

	@Override
	public void close() throws IOException {
		close0();
	}

	private void close0() throws IOException {
		try {
			recvMap.close();
		} finally {
			controller.getKLTPregister().unregisterReceiveStream(this);
		}

	}

	@Override
	public int available() throws IOException {
		// Counts only the bytes left in the packet being read, not packets already waiting in the
		// window.
		long i = 0;
		if (dataPack != null) {
			i = i + dataPack.getKLTPData().remaining();
		}
		return (int) i;
	}

	@Override
	public boolean isOpen() {
		return !recvMap.isClosed();
	}

	/**
	 * Fills the buffers in order and stops at the first one left unfilled, since no more data was
	 * ready; -1 only when nothing was read.
	 */
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {

		long lth = 0;
		for (int i = offset; i < offset + length; i++) {
			int n = read(dsts[i]);
			if (n < 0) {
				return lth > 0 ? lth : -1;
			}
			lth = lth + n;
			if (dsts[i].hasRemaining()) {
				break;
			}
		}
		return lth;
	}

	@Override
	public void accept(IPv6Packet packet) {
		if (packet.getPayload() instanceof KLTPPacket) {
			KLTPPacket kltp = ((KLTPPacket) packet.getPayload());
			switch (kltp.getType()) {
			case KLTPPacket.KLTP_TYPE_DATA:
				// DATA and DATAFIN are stored and acknowledged the same way; ACK packets carry
				// nothing for the receiving side.
				recvMap.put(kltp.getSequence(), kltp);
				controller.getIpv6Router().runPacketSendTask(() -> {
					KLTPPacket pack = new KLTPPacket(streamUUID, KLTPPacket.KLTP_TYPE_ACK, kltp.getSequence(), 0);
					pack.setCE(packet.isCE());//ACK之中设置CE，触发发送端拥塞窗口减小
					return controller.createPacketToAddress(remoteaddr, 0, pack);
				});
				break;
			case KLTPPacket.KLTP_TYPE_DATAFIN:
				recvMap.put(kltp.getSequence(), kltp);
				controller.getIpv6Router().runPacketSendTask(() -> {
					KLTPPacket pack = new KLTPPacket(streamUUID, KLTPPacket.KLTP_TYPE_ACK, kltp.getSequence(), 0);
					pack.setCE(packet.isCE());//ACK之中设置CE，触发发送端拥塞窗口减小
					return controller.createPacketToAddress(remoteaddr, 0, pack);
				});
				break;
			case KLTPPacket.KLTP_TYPE_ACK:
				break;
			default:
				break;

			}

		}

	}

	private UUID streamUUID;

	@Override
	public UUID getStreamUUID() {
		return streamUUID;
	}

	public boolean isClosed() {
		return recvMap.isClosed();
	}

	/**
	 * Kept in units of the setter value times 1,000,000; 0 means reads block without limit.
	 */
	private long soTimeout = 0;

	public void setSoTimeout(int value) {
		// For example, 250 is stored as 250,000,000, and getSoTimeout divides back to 250.
		soTimeout = value * 1000000L;
	}

	public int getSoTimeout() {
		return (int) (soTimeout / 1000000);
	}

	@Override
	public String toString() {
		return "KLTPInputStream [streamUUID=" + streamUUID + ", recvMap=" + recvMap + "]";
	}

}
