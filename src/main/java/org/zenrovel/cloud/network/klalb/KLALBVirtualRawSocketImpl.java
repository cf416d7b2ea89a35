/*
 * Raw IPv6 socket on a loopback virtual link. bind registers the socket in the link's
 * protocol-number slot array. send wraps datagram bytes as an IPv6 payload and hands the link's
 * receive consumer a supplier that builds the packet on demand. Incoming packets arrive through
 * onaccept into a concurrent queue capped by payload bytes, which peek, peekData and receive read
 * or drain while parking 1 ms at a time. close sets a flag that ends those waits with
 * SocketException and frees the slot; send relies on bind having set localaddr and the protocol
 * number first.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.zenrovel.cloud.network.VirtualRawSocketImpl;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;
import org.zenrovel.cloud.network.ipv6.IPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.ipv6.IPv6ProtocolRegister;
import org.zenrovel.cloud.network.ipv6.LoopbackIPv6NetworkLink;
import org.zenrovel.io.KNEChannels;

public class KLALBVirtualRawSocketImpl extends VirtualRawSocketImpl implements IPv6ProtocolRegister {

	/**
	 * When false, send wraps the datagram bytes as the payload of a new IPv6 packet and copyTo
	 * copies payloads back out; only the false path moves data.
	 */
	private boolean ipHeaderInclude = false;
	private LoopbackIPv6NetworkLink link;
	protected volatile Inet6Address remoteaddr;
	protected volatile Inet6Address localaddr;
	/**
	 * Index into the link's protocol-number register array; it stays 0 until bind sets it, and
	 * both send and close use it.
	 */
	private int bindProtocolNumber;
	/**
	 * Soft cap, in payload bytes, on what onaccept will queue: 1024 * 1024 = 1,048,576.
	 */
	private volatile int inputchachesize = 1024 * 1024;

	protected LoopbackIPv6NetworkLink getLoopbackLink() {
		return link;
	}

	public KLALBVirtualRawSocketImpl(LoopbackIPv6NetworkLink link) {
		super();
		this.link = link;
	}

	@Override
	public void setOption(int optID, Object value) throws SocketException {

	}

	@Override
	public Object getOption(int optID) throws SocketException {
		return null;
	}

	@Override
	protected void create() throws IOException {
	}

	@Override
	protected void setIPHeaderInclude(boolean ipHeaderInclude) throws IOException {
		this.ipHeaderInclude = ipHeaderInclude;
	}

	@Override
	protected boolean getIPHeaderInclude() throws IOException {
		return ipHeaderInclude;
	}

	@Override
	protected void setUseSelectTimeout(boolean useSelect) throws IOException {

	}

	@Override
	protected boolean getUseSelectTimeout() throws IOException {
		return false;
	}

	@Override
	protected void setSendTimeout(int timeout) throws IOException {

	}

	@Override
	protected int getSendTimeout() throws IOException {
		return 0;
	}

	@Override
	protected void setReceiveTimeout(int timeout) throws IOException {

	}

	@Override
	protected int getReceiveTimeout() throws IOException {
		return 0;
	}

	private volatile boolean closed = false;

	@Override
	protected void close() {
		closed = true;
		// The slot is cleared only while it still holds this socket, so closing never removes
		// another socket registered there.
		if (link.getProtocolNumberRegister()[bindProtocolNumber] == this) {
			link.getProtocolNumberRegister()[bindProtocolNumber] = null;
		}
	}

	@Override
	protected void bind(InetAddress address, int protocolNumber) throws SocketException {
		// Negative numbers are rejected here; a number past the register array's length fails with
		// ArrayIndexOutOfBoundsException at the array access below.
		if (protocolNumber < 0) {
			throw new UnsupportedOperationException("unsupprted bind all protocols");
		}
		try {
			// The IPv4 wildcard is treated as the IPv6 wildcard "::0" so the type check below
			// accepts it.
			if (address.equals(Inet4Address.getByName("0.0.0.0"))) {
				address = Inet6Address.getByName("::0");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		if (!(address instanceof Inet6Address)) {
			throw new IllegalArgumentException("invalid address type, KLALB socket can only use IPV6 address");
		}
		// A specific address must fall within one of the link's address groups; the wildcard skips
		// this check.
		if (!address.isAnyLocalAddress()) {
			boolean contains = false;
			for (IPv6AddressGroup adg : link.getAddressGroups()) {
				if (adg.checkMatch(IPv6Address.valueOf(address))) {
					contains = true;
					break;
				}
			}
			if (!contains) {
				throw new BindException("must bind to self");
			}
		}
		this.localaddr = (Inet6Address) address;
		this.bindProtocolNumber = protocolNumber;
		// Each protocol number holds at most one socket; binding a taken slot fails with
		// BindException.
		if (link.getProtocolNumberRegister()[protocolNumber] != null) {
			throw new BindException("protocol number already bind");
		}
		link.getProtocolNumberRegister()[protocolNumber] = this;
	}

	@Override
	protected void join(InetAddress inetaddr) throws IOException {

	}

	@Override
	protected void leave(InetAddress inetaddr) throws IOException {

	}

	@Override
	protected void joinGroup(InetAddress mcastaddr, NetworkInterface netIf) throws IOException {

	}

	@Override
	protected void leaveGroup(InetAddress mcastaddr, NetworkInterface netIf) throws IOException {

	}

	@Override
	protected void send(DatagramPacket p) throws IOException {
		// The buffer covers only p's region from its offset for its length, so put copies exactly
		// getLength bytes into the payload.
		ByteBuffer buf = ByteBuffer.wrap(p.getData(), p.getOffset(), p.getLength());
		if (!ipHeaderInclude) {
			// The payload carries the bound protocol number, and put then flip leaves its data
			// readable from the start.
			IPv6Packet.IPv6DefaultPayload pl = new IPv6Packet.IPv6DefaultPayload(bindProtocolNumber);
			pl.getData().put(buf);
			pl.getData().flip();
			BiConsumer<IPv6NetworkLink, Supplier<IPv6Packet>> cons = link.getReceiveConsumer();
			InetAddress address = p.getAddress();
			// With no receive consumer installed on the link, the datagram is dropped without
			// error.
			if (cons != null) {
				// The header is built only when the consumer calls the supplier; the destination is
				// read now. A wildcard local address is replaced by the router locator. A non-IPv6
				// destination throws at that point, not in send.
				cons.accept(link, () -> {
					IPv6Packet ipv = new IPv6Packet();
					ipv.setVersion(6);
					ipv.setTrafficClass(0);
					ipv.setFlowLabel(0);
					ipv.setHopLimit(255);
					if (!localaddr.isAnyLocalAddress()) {
						ipv.setSourceAddress2(localaddr);
					} else {
						ipv.setSourceAddress(link.getRouter().getLocator().getAddress());
					}
					if (!(address instanceof Inet6Address)) {
						throw new IllegalArgumentException(
								"invalid address type, KLALB socket can only use IPV6 address");
					}
					ipv.setDestinationAddress2((Inet6Address) address);
					ipv.setPayload(pl);
					return ipv;
				});
			}
		}
	}

	@Override
	protected InetAddress peek() throws IOException {
		// Returns the source address of the head packet without removing it, blocking the same way
		// peekNextPacket does.
		return peekNextPacket().getSourceAddress2();
	}

	@Override
	protected void peekData(DatagramPacket p) throws IOException {
		IPv6Packet pack = peekNextPacket();
		copyTo(pack, p);
	}

	private void copyTo(IPv6Packet pack, DatagramPacket p) throws IOException {
		// Fills the caller's buffer from the payload and sets its length to the bytes written. A
		// payload too large for the buffer is truncated to fit. In header-include mode nothing is
		// copied and the length is 0.
		p.setAddress(pack.getSourceAddress2());
		ByteBuffer buffer = ByteBuffer.wrap(p.getData(), p.getOffset(), p.getLength());
		if (!ipHeaderInclude) {
			try {
				pack.getPayload().writeToChannel(KNEChannels.newWritableChannel(buffer));
			} catch (BufferOverflowException e) {
				ByteBuffer all = ByteBuffer.allocate((int) pack.getPayload().getTotalLength());
				pack.getPayload().writeToChannel(KNEChannels.newWritableChannel(all));
				// all holds the whole payload; limiting it to buffer.remaining() copies only the
				// leading bytes that still fit, e.g. 1500 of a 3000-byte payload when 1500 bytes
				// remain.
				buffer.put(all.flip().limit(buffer.remaining()));
			}
		}
		buffer.flip();
		p.setLength(buffer.limit());
	}

	@Override
	protected void receive(DatagramPacket p) throws IOException {
		// Unlike peekData, this removes the packet, so its payload size is released from
		// recvQueueUsed before copying.
		IPv6Packet pack = pollNextPacket();
		copyTo(pack, p);
	}

	/**
	 * Leaves the packet queued, so its size stays counted. Waits in 1 ms parks with no timeout until
	 * the socket is closed. onaccept can wake it early through parkThread.
	 */
	private IPv6Packet peekNextPacket() throws SocketException {
		IPv6Packet pol = null;
		while (!closed) {
			pol = recvQueue.peek();
			if (pol != null) {
				// the packet stays queued, so its size stays counted
				return pol;
			}
			// Records the waiting thread so onaccept can unpark it; only the latest waiter is
			// held, and any other waiter still wakes every 1 ms.
			parkThread = Thread.currentThread();
			LockSupport.parkNanos(1000000);
		}
		throw new SocketException("Socket closed");
	}

	private IPv6Packet pollNextPacket() throws SocketException {
		IPv6Packet pol = null;
		while (!closed) {
			pol = recvQueue.poll();
			if (pol != null) {
				// Subtracts the same getTotalLength that onaccept added, keeping recvQueueUsed
				// equal to the payload bytes still queued.
				recvQueueUsed.addAndGet((int) -pol.getPayload().getTotalLength());
				return pol;
			}
			parkThread = Thread.currentThread();
			LockSupport.parkNanos(1000000);
		}
		throw new SocketException("Socket closed");
	}

	/**
	 * Last thread to park in peek or poll; LockSupport.unpark(null) has no effect, so onaccept
	 * needs no null check before any receiver waits.
	 */
	private volatile Thread parkThread;

	/**
	 * Filled by onaccept and drained by receivers on other threads; the concurrent queue lets both
	 * run without a lock.
	 */
	private Queue<IPv6Packet> recvQueue = new ConcurrentLinkedQueue<IPv6Packet>();

	private AtomicInteger recvQueueUsed = new AtomicInteger(0);

	@Override
	public boolean onaccept(IPv6Packet packx) throws IOException {
		// The cap is checked before adding, so one packet can push the total past it: with
		// 1,048,000 bytes queued a 2,000-byte packet is still accepted (1,050,000), and later
		// packets are dropped until receives bring the total back to 1,048,576 or below.
		if (recvQueueUsed.get() <= inputchachesize) {
			if (recvQueue.offer(packx)) {
				recvQueueUsed.addAndGet((int) packx.getPayload().getTotalLength());
				LockSupport.unpark(parkThread);
			}
		}
		// Returns true whether the packet was queued or dropped.
		return true;
	}

}
