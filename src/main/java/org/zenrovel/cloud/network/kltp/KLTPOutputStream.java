/*
 * Provides the sending half of a KLTP stream as both an OutputStream and a WritableByteChannel.
 * Written bytes are packed into a pending DATA packet of up to MTU bytes. A full packet is sent at
 * once, while a partly filled one is sent by a repeating scheduled flush task unless the delay is
 * zero. Each sent packet is put into a send window that retransmits through a resend callback,
 * takes acknowledgements from accept together with their congestion flag, and is sized by a DCTCP
 * congestion algorithm. A spin lock guards the pending packet and the sequence counter. A graceful
 * close sends the rest of the data and then an empty DATAFIN packet.
 */
package org.zenrovel.cloud.network.kltp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import org.zenrovel.cloud.network.congestion.CongestionAlgorithm;
import org.zenrovel.cloud.network.congestion.DCTCPCongestionAlgorithm;
import org.zenrovel.cloud.network.congestion.SendPacketSlidingWindow;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.concurrent.SpinLock;

public class KLTPOutputStream extends OutputStream implements KLTPPacketConsumer, WritableByteChannel {

	private static final int HEADER_CALIBRATE = 150;

	private KLALBController controller;

	private IPv6Address remoteaddr;

	public IPv6Address getRemoteAddress() {
		return remoteaddr;
	}

	public KLTPOutputStream(KLALBController controller, IPv6Address remoteaddr, UUID uuid) throws BindException {
		// Retransmits a packet through the router; after 50 sends it gives up and closes the
		// stream without flushing or sending DATAFIN.
		sendMap.setResendConsumer(dtp -> {
			if (dtp.getSendCounter() >= 50) {
				System.err.println("send error!");
				try {
					close0(false);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			this.controller.getIpv6Router().runPacketSendTask(() -> {
				dtp.getTotalLength();
				return this.controller.createPacketToAddress(this.remoteaddr, 0, dtp, 1);
			});
			dtp.incSendCounter();
		});
		this.controller = controller;
		this.streamUUID = uuid;
		this.remoteaddr = remoteaddr;
		// The flush delay comes from the controller's configuration when one exists, otherwise it
		// stays at its default.
		if(controller.getConfigItem()!=null) {
			delaytime = controller.getConfigItem().getNagleDelayTime();
		}
		// The congestion algorithm decides the send window size and pushes each new value into
		// sendMap.
		algorithm.setWindowControlConsumer(window->{
			sendMap.setWindowSize(window);
		});
		controller.getKLTPregister().registerSendStream(this);
	}

	/**
	 * Payload capacity of each DATA packet, so one packet carries at most 8192 bytes.
	 */
	private int MTU = 8192;
	private CongestionAlgorithm algorithm = new DCTCPCongestionAlgorithm(); 
	private SendPacketSlidingWindow<Long, KLTPPacket> sendMap = new SendPacketSlidingWindow<>(algorithm, 4 * MTU, HEADER_CALIBRATE, false);

	/**
	 * Sequence number the next new packet receives; DATA and DATAFIN packets share this one
	 * counter.
	 */
	private AtomicLong outputcount = new AtomicLong(0);
	/**
	 * Packet being filled by writers; null until the next write creates one, and reset to null
	 * once it is handed off for sending.
	 */
	private KLTPPacket dataPack = null;

	@Override
	public void write(int b) throws IOException {
		if (sendMap.isClosed()) {
			throw new SocketException("Socket is closed");
		}
		if (olock != null) {
			olock.lock();
		}
		createDataPack();
		try {
			dataPack.getKLTPData().put((byte) b);
			// A full packet is sent right away; a packet with room left is only scheduled for the
			// delayed flush when autoFlush is on.
			if (dataPack != null && dataPack.getKLTPData().hasRemaining()) {
				if (autoFlush) {
					delayFlush();
				}
			} else {
				flush0();
			}
		} finally {
			if (olock != null) {
				olock.unlock();
			}
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		this.write(ByteBuffer.wrap(b, off, len));
	}

	/**
	 * Same copy loop as write(ByteBuffer), but a partly filled last packet is left pending with no
	 * flush scheduled, so a gather write can flush once at the end.
	 */
	private int writeWithoutFlush(ByteBuffer src) throws IOException {
		if (sendMap.isClosed()) {
			throw new SocketException("Socket is closed");
		}
		int counter = 0;
		if (olock != null) {
			olock.lock();
		}
		try {
			while (src.hasRemaining()) {
				createDataPack();
				int min = Math.min(src.remaining(), dataPack.getKLTPData().remaining());
				int olm = src.limit();
				src.limit(src.position() + min);
				dataPack.getKLTPData().put(src);
				counter += min;
				src.limit(olm);
				if (!dataPack.getKLTPData().hasRemaining()) {
					flush0();
				}
			}
			return counter;
		} finally {
			if (olock != null) {
				olock.unlock();
			}
		}
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		if (sendMap.isClosed()) {
			throw new SocketException("Socket is closed");
		}
		int counter = 0;
		if (olock != null) {
			olock.lock();
		}
		try {
			// From a fresh stream, 20000 bytes fill packets 0 and 1 with 8192 bytes each, which
			// are sent, and leave 3616 bytes pending in packet 2.
			while (src.hasRemaining()) {
				createDataPack();
				int min = Math.min(src.remaining(), dataPack.getKLTPData().remaining());
				int olm = src.limit();
				src.limit(src.position() + min);
				dataPack.getKLTPData().put(src);
				counter += min;
				src.limit(olm);
				if (!dataPack.getKLTPData().hasRemaining()) {
					flush0();
				}
			}
			// Only leftover bytes that did not fill a packet need the delayed flush; full packets
			// were already sent in the loop.
			if (dataPack != null && dataPack.getKLTPData().position() > 0) {
				if (autoFlush) {
					delayFlush();
				}
			}
			return counter;
		} finally {
			if (olock != null) {
				olock.unlock();
			}
		}
	}

	/**
	 * Gives each new packet the next sequence number; the plain reads and writes of the counter
	 * rely on the caller holding olock.
	 */
	private void createDataPack() {
		if (dataPack == null) {
			long current;
			long plain;
			plain = outputcount.getPlain();
			dataPack = new KLTPPacket(streamUUID, KLTPPacket.KLTP_TYPE_DATA, current = plain, MTU);
			outputcount.setPlain((plain = current + 1));
		}
	}

	/**
	 * Spins until every sent packet has been acknowledged; timeout is compared as the value times
	 * 1,000,000 nanoseconds, and 0 waits without limit.
	 */
	public void waitForAllAcknowledged(int timeout) throws IOException {
		long start = System.nanoTime();
		for (;;) {
			if (sendMap.isClosed()) {
				throw new SocketException("Socket is closed");
			}
			if (sendMap.isEmpty()) {
				return;
			}
			if (timeout == 0) {
				continue;
			}
			if ((System.nanoTime() - start) > timeout * 1000000L) {
				throw new SocketTimeoutException("wait for acknowledged timout");
			}
		}
	}

	/**
	 * Delay of the repeating flush task, passed to the scheduler in nanoseconds; zero or less
	 * makes every delayed flush send immediately.
	 */
	private long delaytime = 2;

	/**
	 * Guards dataPack and the sequence counter against concurrent writers and the scheduled flush
	 * task.
	 */
	private Lock olock = new SpinLock();

	/**
	 * Only starts the delayed flush, so with a positive delay the pending bytes go out on the next
	 * timer run rather than during this call.
	 */
	@Override
	public void flush() throws IOException {
		if (olock != null) {
			olock.lock();
		}
		try {
			delayFlush();
		} finally {
			if (olock != null) {
				olock.unlock();
			}
		}
	}

	/**
	 * Sends the pending packet during the call, whatever the delay setting.
	 */
	public void forceFlush() throws IOException {
		if (olock != null) {
			olock.lock();
		}
		try {
			flush0();
		} finally {
			if (olock != null) {
				olock.unlock();
			}
		}
	}

	private volatile boolean autoFlush = true;

	/**
	 * The flush task is created once and then runs at a fixed delay for the life of the stream,
	 * sending whatever packet is pending at each run.
	 */
	public void delayFlush() throws IOException {
		if (delaytime <= 0) {
			flush0();
		} else {
			if (tt == null) {
				Runnable r = new Runnable() {

					@Override
					public void run() {
						if (sendMap.isClosed()) {
							tt.cancel(false);
						}
						try {
							if (olock != null) {
								olock.lock();
							}
							try {
								flush0();
							} finally {
								if (olock != null) {
									olock.unlock();
								}
							}
						} catch (IOException e) {
							// The task cannot throw to a writer, so its failure is stored here and
							// thrown to the next caller of delayFlush.
							ioe.set(e);
						}
					}

				};

				tt = controller.getScheduleTimer().scheduleWithFixedDelay(r, delaytime, delaytime, TimeUnit.NANOSECONDS);
			}
			// The stored exception is not cleared, so it is thrown again on each later call.
			IOException ioex = ioe.get();
			if (ioex != null) {
				ioex.fillInStackTrace();
				throw ioex;
			}
		}
	}

	AtomicReference<IOException> ioe = new AtomicReference<>();

	/**
	 * Does nothing when no packet is pending or the pending packet is empty.
	 */
	private void flush0() throws IOException {
		KLTPPacket pack = dataPack;
		if (pack != null && pack.getKLTPData().position() > 0) {
			sendMap.waitForAvaliable();
			controller.getIpv6Router().runPacketSendTask(() -> {
				// Flipping inside the send task turns the written bytes into the readable payload,
				// so the send counter and window entry are updated just before sending.
				pack.getKLTPData().flip();
				pack.incSendCounter();
				sendMap.put(pack.getSequence(), pack);
				pack.getKLTPData().limit();
				return controller.createPacketToAddress(remoteaddr, 0, pack);
			});
			// Clearing dataPack hands the packet to the send task, so later writes start a new
			// packet with the next sequence number and do not touch this one.
			dataPack = null;
		}
	}

	@Override
	public void close() throws IOException {
		close0(true);
	}

	/**
	 * grace true sends the pending data and a DATAFIN before closing the window; false, as used by
	 * the resend give-up path, only closes it. The timer is cancelled and the stream unregistered
	 * in every case.
	 */
	private void close0(boolean grace) throws IOException {
		try {
			if (sendMap.isClosed()) {
				return;
			}
			if (grace) {
				if (olock != null) {
					olock.lock();
				}
				try {
					flush0();
				} finally {
					if (olock != null) {
						olock.unlock();
					}
				}
				long current;
				long plain;
				plain = outputcount.getPlain();
				// The DATAFIN is flipped while empty, so its payload length is 0; the receiving
				// side reads that empty packet as end of stream.
				KLTPPacket pack = new KLTPPacket(streamUUID, KLTPPacket.KLTP_TYPE_DATAFIN, current = plain, MTU);
				outputcount.setPlain((plain = current + 1));
				pack.getKLTPData().flip();
				pack.incSendCounter();
				controller.getIpv6Router().runPacketSendTask(() -> {
					return controller.createPacketToAddress(remoteaddr, 0, pack);
				});

				sendMap.put(pack.getSequence(), pack);
			}
			sendMap.close();
		} finally {
			if (tt != null) {
				tt.cancel(false);
			}
			controller.getKLTPregister().unregisterSendStream(this);
		}

	}

	@Override
	public boolean isOpen() {
		return !sendMap.isClosed();
	}

	public boolean isAutoFlush() {
		return autoFlush;
	}

	public void setAutoFlush(boolean b) {
		this.autoFlush = b;
	}

	private volatile ScheduledFuture tt;

	/**
	 * Copies all buffers with writeWithoutFlush, then flushes the leftover once, which still goes
	 * through the delayed flush.
	 */
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {

		long lth = 0;
		for (int i = offset; i < offset + length; i++) {
			lth = lth + writeWithoutFlush(srcs[i]);
		}
		if (dataPack != null && dataPack.getKLTPData().position() > 0) {
			if (autoFlush) {
				flush();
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
				break;
			case KLTPPacket.KLTP_TYPE_DATAFIN:
				break;
			case KLTPPacket.KLTP_TYPE_ACK:
				// Passes the acknowledged sequence and its congestion flag to the send window,
				// which stops resending that packet and feeds the congestion algorithm.
				sendMap.ack(kltp.getSequence(),kltp.isCE());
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
		return sendMap.isClosed();
	}

	@Override
	public String toString() {
		return "KLTPOutputStream [streamUUID=" + streamUUID + ", sendMap=" + sendMap + "]";
	}

}
