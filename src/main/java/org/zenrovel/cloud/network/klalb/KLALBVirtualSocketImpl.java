/*
 * Stream socket impl that carries connections over KLTP through the controller's register. A
 * connecting side binds to ::0 port 0 if unbound, opens a KLTPOutputStream to the remote with a
 * new global UUID, writes a session packet with both ports, and waits for another thread to
 * deliver the reverse input stream through accept(KLTPSessionPacket). A listening side, marked by
 * a non-null backlogQueue, collects those packets; accept(SocketImpl) takes one, binds the new
 * impl to the listener's address and port without registering, gives it the packet's input stream
 * and connects back. close closes both streams and deregisters.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.LockSupport;

import org.zenrovel.cloud.network.VirtualSocketImpl;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.kltp.KLTPInputStream;
import org.zenrovel.cloud.network.kltp.KLTPOutputStream;
import org.zenrovel.cloud.network.kltp.KLTPSessionPacket;

public class KLALBVirtualSocketImpl extends VirtualSocketImpl
		implements BindableConsumer<KLTPSessionPacket> {

	private static final boolean debug = false;

	/**
	 * Connect timeout in milliseconds, used by connect(InetAddress, int) and whenever a caller
	 * passes 0.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;

	protected boolean isListening() {
		if (backlogQueue != null) {
			return true;
		}
		return false;
	}

	public KLALBController getController() {
		return controller;
	}

	private KLALBController controller;

	public KLALBVirtualSocketImpl(KLALBController kc) {
		this.controller = kc;
	}

	protected IPv6Address remoteaddr;

	protected IPv6Address localaddr = IPv6Address.UNSPECIFIED;

	private volatile KLTPInputStream vin;

	private volatile KLTPOutputStream vout;

	/**
	 * Set for impls created by a listener's accept: they share the listener's port, so they skip
	 * registration in bind, the bind check in connect and unbind in close.
	 */
	private boolean ignoreBindCheck;

	/**
	 * Held until vin exists, then applied to it in connect; null means no timeout was set here.
	 */
	private volatile Integer soTimeout;

	@Override
	public void setOption(int optID, Object value) throws SocketException {
		switch (optID) {
		case SO_TIMEOUT:
			soTimeout = (Integer) value;
			// Applied immediately only when the input stream already exists; otherwise connect
			// applies the stored value once vin arrives.
			if (vin != null) {
				vin.setSoTimeout((int) value);
			}
			break;
		default:
		}
	}

	@Override
	public Object getOption(int optID) throws SocketException {
		switch (optID) {
		case SO_BINDADDR:
			return localaddr;
		case SO_TIMEOUT:
			if (vin != null) {
				return vin.getSoTimeout();
			}
			return soTimeout;
		default:
		}
		return null;
	}

	@Override
	protected void create(boolean stream) throws IOException {
		if (!stream) {
			throw new RuntimeException("please use KLALBVirtualDatagramSocket to process udp packet");
		}
	}

	@Override
	protected void connect(String host, int port) throws IOException {
		this.connect(InetAddress.getByName(host), port);
	}

	@Override
	protected void connect(InetAddress address, int port) throws IOException {
		this.connect(new InetSocketAddress(address, port), DEFAULT_TIMEOUT);
	}

	private boolean connected;

	@Override
	protected void connect(SocketAddress address, int timeout) throws IOException {

		// An unbound socket is bound to the IPv6 wildcard with port 0 before connecting.
		if (!ignoreBindCheck) {
			if (!controller.getKLTPregister().checkIsBind(this)) {
				bind(Inet6Address.getByName("::0"), 0);
			}
		}

		this.port = ((InetSocketAddress) address).getPort();
		this.address = (Inet6Address) ((InetSocketAddress) address).getAddress();
		this.remoteaddr = IPv6Address.valueOf(this.address);
		if (connected) {
			throw new SocketException("already connected");
		}
		controller.getKLTPregister().connect(this);
		try {
			vout = new KLTPOutputStream(controller, remoteaddr, KLALBUtils.createGlobalUUID());
			// The session packet carries the local and target ports to the other end.
			KLTPSessionPacket session = new KLTPSessionPacket(localport, port);
			session.writeToChannel(vout);
			vout.flush();
			System.out.println("发起连接：" + session + " " + localport);
			// A timeout of 0 becomes 10000 ms instead of an endless wait.
			if (timeout == 0) {
				timeout = DEFAULT_TIMEOUT;
			}
			long start = System.nanoTime();
			// Waits, parking 0.1 ms at a time, until another thread sets vin or the socket is closed. For example, 10000 ms becomes
			// 10,000,000,000 ns. The long multiply keeps large values from overflowing int.
			while (true) {
				if (vin != null) {
					if (soTimeout != null) {
						vin.setSoTimeout(soTimeout);
					}
					connected = true;
					return;
				}
				long curr = System.nanoTime();
				if (closed || curr - start > timeout * 1000000L) {
					break;
				}
				LockSupport.parkNanos(100_000L);
			}
			throw new SocketTimeoutException("connect time out");
		} catch (NoRouteToHostException e) {
			throw e;
		} catch (SocketException e) {
			e.printStackTrace();
			throw new ConnectException("connect refused");
		}

	}

	@Override
	protected void bind(InetAddress host, int port) throws IOException {
		bind(host, port, false);
	}

	protected void bind(InetAddress host, int port, boolean ignoreBindCheck) throws IOException {
		// The IPv4 wildcard is mapped to ::0 so the IPv6-only check accepts it.
		if (host.equals(Inet4Address.getByName("0.0.0.0"))) {
			host = Inet6Address.getByName("::0");
		}
		if (!(host instanceof Inet6Address)) {
			throw new IllegalArgumentException("invalid address type, KLALB socket can only use IPV6 virtualaddress");
		}
		// A specific address must equal the controller's own address.
		if (!host.isAnyLocalAddress()) {
			IPv6Address netbiosName = IPv6Address.valueOf(host);
			if (!netbiosName.equals(controller.getSelf().getAddress())) {
				throw new BindException("must bind to self");
			}
		}
		this.localaddr = IPv6Address.valueOf(host);
		this.localport = port;
		this.ignoreBindCheck = ignoreBindCheck;
		if (!ignoreBindCheck) {
			controller.getKLTPregister().bind(this);
		}

	}

	@Override
	public int getPort() {
		return super.getPort();
	}

	private BlockingQueue<KLTPSessionPacket> backlogQueue;

	@Override
	protected void listen(int backlog) throws IOException {
		// Capacity equals backlog; ArrayBlockingQueue rejects a backlog below 1 with
		// IllegalArgumentException.
		backlogQueue = new ArrayBlockingQueue<KLTPSessionPacket>(backlog);
		controller.getKLTPregister().listen(this);
		address = localaddr.toInet6Address();
	}

	@Override
	protected void accept(SocketImpl s) throws IOException {
		KLALBVirtualSocketImpl kvsi = (KLALBVirtualSocketImpl) s;
		KLTPSessionPacket p = null;
		while (true) {
			if (isClosed()) {
				throw new SocketException("Socket is closed");
			}
			// Polls every 1 ms until a session packet arrives or the listener is closed.
			p = backlogQueue.poll();
			if (p == null) {
				try {
					Thread.sleep(1l);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
		System.out.println(p);
		KLTPInputStream input = p.getInputstream();
		kvsi.address = input.getRemoteAddress().toInet6Address();
		kvsi.remoteaddr = input.getRemoteAddress();
		// Binds with ignoreBindCheck true, sharing the listener's address and port without
		// registering.
		kvsi.bind(this.localaddr.toInet6Address(), this.localport, true);
		// The new impl is not listening, so this sets its vin from the packet; connect then finds
		// vin present and returns right after sending its own session packet, which is why a 10 ms
		// timeout is enough.
		kvsi.accept(p);
		kvsi.connect(new InetSocketAddress(kvsi.address, p.getSrcPort()), 10);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return vin;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return vout;
	}

	@Override
	protected int available() throws IOException {
		return getInputStream().available();
	}

	@Override
	protected void shutdownInput() throws IOException {
		throw new UnsupportedOperationException("Unsupported Shutdown Input");
	}

	@Override
	protected void shutdownOutput() throws IOException {
		throw new UnsupportedOperationException("Unsupported Shutdown Output");
	}

	@Override
	public String toString() {
		return "KLALBVirtualSocketImpl [vin=" + vin + ", vout=" + vout + "]";
	}

	private volatile boolean closed;

	@Override
	protected void close() throws IOException {
		// Setting closed first makes a waiting connect or accept stop at its next check.
		closed = true;
		try {
			if (vout != null) {
				vout.close();
			}
		} finally {
			// Inside finally, vin is closed and the registrations are removed even if closing vout
			// throws.
			if (vin != null) {
				vin.close();
			}
			if (!isListening()) {
				controller.getKLTPregister().disconnect(this);
			} else {
				controller.getKLTPregister().unlisten(this);
			}
			if (!ignoreBindCheck) {
				controller.getKLTPregister().unbind(this);
			}
		}
	}

	private boolean isClosed() {
		return closed;
	}

	@Override
	protected void sendUrgentData(int data) throws IOException {
		throw new UnsupportedOperationException("urgent data unspuuorted");
	}

	@Override
	public int getLocalPort() {
		return super.getLocalPort();
	}

	@Override
	public void accept(KLTPSessionPacket stream) {
		if (isListening()) {
			// A packet already queued is ignored; add throws IllegalStateException once the queue
			// holds backlog packets.
			if (!backlogQueue.contains(stream)) {
				backlogQueue.add(stream);
				System.out.println("添加到监听队列：" + stream);
			}
		} else {
			System.out.println("匹配反向连接：" + stream);
			// Only the first stream is kept; later ones for an already connected socket are
			// ignored.
			if (vin == null) {
				vin = stream.getInputstream();
			}
		}
	}

	@Override
	public InetAddress getRemoteInetAddress() {
		return remoteaddr.toInet6Address();
	}

	@Override
	public InetAddress getLocalInetAddress() {
		return localaddr.toInet6Address();
	}

	@Override
	public void setLocalPort(int i) {
		this.localport = i;
	}

	public void setCompress(int i) {

	}

	public int getCompress() {
		return 0;
	}

	public boolean isConnectionPending() {
		return false;
	}
}
