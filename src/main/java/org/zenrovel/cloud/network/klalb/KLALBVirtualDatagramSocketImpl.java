/*
 * Datagram socket implementation over the controller's virtual IPv6 network. send wraps each
 * payload in a UDPPacket and queues its creation on the IPv6 router. The UDP register delivers
 * inbound packets through accept, which queues them. peek, peekData and receive take packets from
 * that queue, parking 1 ms at a time until one arrives or close sets closed. recvQueueUsed counts
 * the payload bytes in the queue against inputchachesize. Delivery registration (listen) happens
 * only in bind.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.zenrovel.cloud.network.VirtualDatagramSocketImpl;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.tcp.UDPPacket;

public class KLALBVirtualDatagramSocketImpl extends VirtualDatagramSocketImpl implements BindableConsumer<IPv6Packet> {
	private KLALBController controller;

	/** 套接字是否已经关闭 */
	private volatile boolean closed = false;
	/** Socket对面的地址 */
	protected Inet6Address remoteaddr;
	/** Socket本地地址 */
	protected Inet6Address localaddr;

	/** Socket对面的端口 */
	protected int remotePort;
	/**
	 * 为{@code true}时不检查本地端口是否已占用
	 */
	private boolean ignoreBindCheck;

	/**
	 * Stored and returned only; it defaults to 255.
	 */
	private int ttl;

	/**
	 * Limit on queued payload bytes, 1 MiB by default, checked in accept.
	 */
	private volatile int inputchachesize;
	/**
	 * Last reader thread to park, which accept unparks when a packet arrives.
	 */
	private volatile Thread parkThread;

	private Queue<UDPPacket> recvQueue;
	/**
	 * Sum of getDataLength over queued packets; accept adds to it and pollNextPacket subtracts.
	 */
	private AtomicInteger recvQueueUsed;

	public KLALBVirtualDatagramSocketImpl(KLALBController controller) {
		try {
			localaddr = (Inet6Address) Inet6Address.getByName("::0");
		} catch (UnknownHostException e) {
			// never happen
			e.printStackTrace();
		}
		ignoreBindCheck = false;
		ttl = 255;
		inputchachesize = 1024 * 1024;
		recvQueue = new ConcurrentLinkedQueue<>();
		recvQueueUsed = new AtomicInteger(0);
		this.controller = controller;
	}

	@Override
	public void setOption(int optID, Object value) throws SocketException {
	}

	@Override
	public Object getOption(int optID) throws SocketException {
		return null;
	}

	@Override
	protected void create() throws SocketException {

	}

	/**
	 * The IPv4 wildcard is mapped to the IPv6 wildcard, and any other non-IPv6 host is rejected. A
	 * specific address must equal the controller's own address.
	 */
	@Override
	protected void bind(int port, InetAddress host) throws SocketException {
		try {
			if (host.equals(Inet4Address.getByName("0.0.0.0"))) {
				host = Inet6Address.getByName("::0");
			}
		} catch (UnknownHostException e) {
			// never happen
			e.printStackTrace();
		}
		if (!(host instanceof Inet6Address)) {
			throw new IllegalArgumentException(
					"invalid address type, KLALB socket can only use IPV6 virtualaddress");
		}
		if (!host.isAnyLocalAddress()) {
			if (!IPv6Address.valueOf(host).equals(controller.getSelf().getAddress())) {
				throw new BindException("must bind to self");
			}
		}
		localaddr = (Inet6Address) host;
		localPort = port;
		// With ignoreBindCheck set, the port is not reserved but the socket still listens; close
		// mirrors this check.
		if (!ignoreBindCheck) {
			controller.getUDPregister().bind(this);
		}
		controller.getUDPregister().listen(this);
	}

	@Override
	protected void send(DatagramPacket p) throws IOException {
		UDPPacket udp = new UDPPacket(localPort, p.getPort());
		IPv6Address dst = IPv6Address.valueOf(p.getAddress());
		udp.getData().put(p.getData(), p.getOffset(), p.getLength());
		// Flip leaves position 0 and limit at the payload length, ready to be read.
		udp.getData().flip();
		// The payload and p's destination address are both copied now, before the router runs
		// this task.
		controller.getIpv6Router().enqueuePacketSendTask(()->{
			return controller.createPacketToAddress(dst, 0, udp);
		});
	}

	@Override
	protected int peek(InetAddress addr) throws IOException {
		// The addr argument is ignored. Returns the head packet's source port without dequeuing
		// it, blocking until a packet arrives.
		return peekNextPacket().getSrcPort();
	}

	@Override
	protected int peekData(DatagramPacket p) throws IOException {
		UDPPacket pack = peekNextPacket();
		copyTo(pack, p);
		return p.getPort();
	}

	@Override
	protected void receive(DatagramPacket p) throws IOException {
		UDPPacket pack = pollNextPacket();
		copyTo(pack, p);
	}

	/**
	 * Example: a 100-byte target with a 150-byte payload overflows with nothing copied. The
	 * duplicate, limited to 100 bytes, is then put, so the datagram is truncated and the packet's
	 * own position stays unchanged. A 40-byte payload fits, and the rewind lets a later receive
	 * read it again.
	 */
	private void copyTo(UDPPacket pack, DatagramPacket p) throws IOException {
		p.setAddress(pack.getParent().getSourceAddress2());
		p.setPort(pack.getSrcPort());
		ByteBuffer buffer = ByteBuffer.wrap(p.getData(), p.getOffset(), p.getLength());
		try {
			buffer.put(pack.getData());
			pack.getData().rewind();
		} catch (BufferOverflowException e) {
			ByteBuffer part = pack.getData().duplicate();
			part.limit(part.position() + buffer.remaining());
			buffer.put(part);
		}
		// With offset 0, flip makes the limit equal to the bytes copied, e.g. 40, which becomes
		// the packet length.
		buffer.flip();
		p.setLength(buffer.limit());
	}

	@Override
	protected void setTTL(byte ttl) throws IOException {
		this.ttl = ttl;
	}

	@Override
	protected byte getTTL() throws IOException {
		// The cast truncates the stored int, so the default 255 reads back as -1.
		return (byte) this.ttl;
	}

	@Override
	protected void setTimeToLive(int ttl) throws IOException {
		this.ttl = ttl;
	}

	@Override
	protected int getTimeToLive() throws IOException {
		return this.ttl;
	}

	@Override
	protected void join(InetAddress inetaddr) throws IOException {

	}

	@Override
	protected void leave(InetAddress inetaddr) throws IOException {

	}

	@Override
	protected void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException {

	}

	@Override
	protected void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException {

	}

	@Override
	protected void close() {
		// Unregisters in the reverse order of bind. Setting closed makes blocked reads throw
		// SocketException within about 1 ms.
		controller.getUDPregister().unlisten(this);
		if (!ignoreBindCheck) {
			controller.getUDPregister().unbind(this);
		}
		closed = true;
	}

	/**
	 * parkThread is recorded before each 1 ms park, so accept can wake the reader early; otherwise
	 * the loop just rechecks.
	 */
	private UDPPacket peekNextPacket() throws SocketException {
		UDPPacket pol = null;
		while (!closed) {
			pol = recvQueue.peek();
			if (pol != null) {
				// the packet stays queued, so its size stays counted
				return pol;
			}
			parkThread = Thread.currentThread();
			LockSupport.parkNanos(1000_000);
		}
		throw new SocketException("Socket closed");
	}

	private UDPPacket pollNextPacket() throws SocketException {
		UDPPacket pol = null;
		while (!closed) {
			pol = recvQueue.poll();
			if (pol != null) {
				// Releasing the bytes here is what lets accept admit more packets after a full
				// queue.
				recvQueueUsed.addAndGet(-pol.getDataLength());
				return pol;
			}
			parkThread = Thread.currentThread();
			LockSupport.parkNanos(1000_000);
		}
		throw new SocketException("Socket closed");
	}

	@Override
	public void accept(IPv6Packet packet) {
		if (packet.getPayload() instanceof UDPPacket u) {
			// The check comes before the add, so the queue can pass the limit by one packet.
			// Example: at 1,048,000 bytes used, a 2,000-byte packet is accepted, and later packets
			// are dropped until reads drain the queue. Non-UDP payloads are ignored, and unpark
			// with no reader yet does nothing.
			if (recvQueueUsed.get() <= inputchachesize) {
				if (recvQueue.offer(u)) {
					recvQueueUsed.addAndGet(u.getDataLength());
					LockSupport.unpark(parkThread);
				}
			}
		}
	}

	@Override
	public InetAddress getRemoteInetAddress() {
		return remoteaddr;
	}

	@Override
	public InetAddress getLocalInetAddress() {
		return localaddr;
	}

	@Override
	public int getPort() {
		return remotePort;
	}

	@Override
	public void setLocalPort(int port) {
		localPort = port;
	}

	@Override
	public int getLocalPort() {
		return super.getLocalPort();
	}
}
