/*
 * Routes incoming KLTP packets to per-UUID streams. ACKs go to the sending side, and everything
 * else goes to the receiving side. An unknown UUID gets a new receiving stream, but only from its
 * first DATA packet. A separate daemon thread then reads that stream's session header and hands
 * the session to the consumer chosen by the inherited PortBinder. Streams enter and leave the
 * tables through the register and unregister methods, and a duplicate UUID fails with
 * BindException.
 */
package org.zenrovel.cloud.network.kltp;

import java.io.IOException;
import java.net.BindException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.zenrovel.cloud.network.ThreadTool;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.ipv6.IPv6ProtocolRegister;
import org.zenrovel.cloud.network.klalb.BindableConsumer;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.klalb.PortBinder;
import org.zenrovel.concurrent.TimeoutConcurrentHashMap;

/**
 * Protocol 253. Hands ACKs to the sending stream and DATA/DATAFIN to the receiving stream of the
 * same UUID. A DATA packet with sequence 0 and an unknown UUID opens a new receiving stream; its
 * first bytes, a {@link KLTPSessionPacket}, choose the port consumer that gets it.
 */
public class KLTPProtocolRegister extends PortBinder<KLTPSessionPacket> implements IPv6ProtocolRegister {
	private KLALBController controller;

	/** Separate tables: a node connected to itself holds both ends of one UUID. */
	private Map<UUID, KLTPOutputStream> sendStreams = new ConcurrentHashMap<>();
	private Map<UUID, KLTPInputStream> receiveStreams = new ConcurrentHashMap<>();
	/** Receiving streams closed in the last minute: a late resend of their first packet opens none. */
	private Set<UUID> closedReceiveStreams = Collections.newSetFromMap(new TimeoutConcurrentHashMap<>(60_000_000_000L));

	public KLTPProtocolRegister(KLALBController controller) {
		// Passes the local node's address to PortBinder.
		super(controller.getSelf().getAddress());
		this.controller = controller;
	}

	@Override
	public boolean onaccept(IPv6Packet packet) throws IOException {
		// Returns false only for payloads that are not KLTP. Every KLTP packet is claimed with
		// true, even when it is dropped.
		if (!(packet.getPayload() instanceof KLTPPacket kltp)) {
			return false;
		}
		UUID uuid = kltp.getUUID();
		if (kltp.getType() == KLTPPacket.KLTP_TYPE_ACK) {
			// An ACK for a stream that is not registered is silently dropped.
			KLTPOutputStream out = sendStreams.get(uuid);
			if (out != null) {
				out.accept(packet);
			}
			return true;
		}
		// A lock-free lookup serves packets for streams that already exist.
		KLTPInputStream in = receiveStreams.get(uuid);
		if (in != null) {
			in.accept(packet);
			return true;
		}
		// For an unknown UUID, anything other than DATA with sequence 0 is dropped, such as
		// DATAFIN or DATA with sequence 3.
		if (kltp.getType() != KLTPPacket.KLTP_TYPE_DATA || kltp.getSequence() != 0) {
			return true;
		}
		IPv6Address src = packet.getSourceAddress();
		KLTPInputStream nin;
		synchronized (receiveStreams) {
			// Checked again under the lock, because another thread may have added the stream since
			// the lookup above.
			if (receiveStreams.containsKey(uuid)) {
				receiveStreams.get(uuid).accept(packet);
				return true;
			}
			// Checked under the same lock, so a resent first packet of a stream that just closed
			// cannot open it again.
			if (closedReceiveStreams.contains(uuid)) {
				return true;
			}
			nin = new KLTPInputStream(controller, src, uuid);
		}
		// The first packet goes in before the reader thread starts, so readFrom has data to read.
		nin.accept(packet);
		// Reading the session header blocks, so it never runs on the router's thread.
		ThreadTool.makeVDaemonThreadIfSupport("KLTP会话接收线程", () -> {
			try {
				KLTPSessionPacket session = KLTPSessionPacket.readFrom(nin);
				BindableConsumer<KLTPSessionPacket> c = distributePacketToConsumer(src, session);
				if (c != null) {
					c.accept(session);
				} else {
					// No consumer is bound for the requested port, so the new stream is closed.
					nin.close();
				}
			} catch (IOException e) {
				try {
					nin.close();
				} catch (IOException e1) {
				}
			}
		}).start();
		return true;
	}

	public void registerSendStream(KLTPOutputStream out) throws BindException {
		// putIfAbsent makes the duplicate check and the insert one atomic step.
		if (sendStreams.putIfAbsent(out.getStreamUUID(), out) != null) {
			throw new BindException("stream " + out.getStreamUUID() + " already exists");
		}
	}

	public void unregisterSendStream(KLTPOutputStream out) {
		// The two-argument remove deletes the entry only if it is still this stream, so a
		// different stream registered under the same UUID is left in place.
		sendStreams.remove(out.getStreamUUID(), out);
	}

	public void registerReceiveStream(KLTPInputStream in) throws BindException {
		if (receiveStreams.putIfAbsent(in.getStreamUUID(), in) != null) {
			throw new BindException("stream " + in.getStreamUUID() + " already exists");
		}
	}

	public void unregisterReceiveStream(KLTPInputStream in) {
		// The UUID is marked closed before removal, so there is never a moment when neither table
		// knows it and a resend could slip through.
		closedReceiveStreams.add(in.getStreamUUID());
		receiveStreams.remove(in.getStreamUUID(), in);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("sendStreams：\n");
		for (KLTPOutputStream out : sendStreams.values()) {
			sb.append(out.getStreamUUID()).append("->").append(out.getRemoteAddress()).append('\n');
		}
		sb.append("receiveStreams：\n");
		for (KLTPInputStream in : receiveStreams.values()) {
			sb.append(in.getStreamUUID()).append("<-").append(in.getRemoteAddress()).append('\n');
		}
		return sb.toString();
	}
}
