/*
 * Client socket on the KLALB virtual network: every constructor obtains a fresh impl from the
 * controller, and those given a remote address route through the SocketAddress constructor, which
 * binds the optional local address and then connects. The compression and pending-connection calls
 * pass straight to the impl.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import org.zenrovel.cloud.network.VirtualSocket;

public class KLALBVirtualSocket extends VirtualSocket {

	private KLALBController controller;

	protected SocketChannel channel;

	@Override
	protected KLALBVirtualSocketImpl getVirtualImpl() {
		return (KLALBVirtualSocketImpl) super.getVirtualImpl();
	}

	public KLALBVirtualSocket(KLALBController controler) throws SocketException {
		super(controler.createVirtualSocketImpl());
		this.controller = controler;
	}

	protected KLALBController getController() {
		return controller;
	}

	/**
	 * Delegates with no local address, so only connect runs; a null host targets the loopback
	 * address on the same port.
	 */
	public KLALBVirtualSocket(KLALBController controler, String host, int port)
			throws UnknownHostException, IOException {
		this(controler,
				host != null ? new InetSocketAddress(host, port)
						// 返回标识本地主机的 InetAddress
						: new InetSocketAddress(InetAddress.getByName(null), port), null);
	}

	public KLALBVirtualSocket(KLALBController controler, SocketAddress address, SocketAddress localAddr)
			throws IOException {
		this(controler);
		// A null remote address fails here, before bind or connect; the InetAddress constructors
		// pass null through to reach this check.
		if (address == null)
			throw new NullPointerException();
		try {
			if (localAddr != null) {
				bind(localAddr);
			}
			connect(address);
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			try {
				close();
			} catch (IOException ce) {
				e.addSuppressed(ce);
			}
			throw e;
		}
	}

	public KLALBVirtualSocket(KLALBController controler, String host, int port, InetAddress localAddr, int localPort)
			throws IOException {
		this(controler,
				host != null ? new InetSocketAddress(host, port)
						// 返回标识本地主机的 InetAddress
						: new InetSocketAddress(InetAddress.getByName(null), port),
				new InetSocketAddress(localAddr, localPort));
	}

	public KLALBVirtualSocket(KLALBController controler, InetAddress address, int port, InetAddress localAddr,
			int localPort) throws IOException {
		this(controler, address != null ? new InetSocketAddress(address, port) : null,
				new InetSocketAddress(localAddr, localPort));
	}

	public KLALBVirtualSocket(KLALBController controler, InetAddress address, int port) throws IOException {
		this(controler, address != null ? new InetSocketAddress(address, port) : null, null);
	}

	public void setCompress(int i) {
		getVirtualImpl().setCompress(i);
	}

	/**
	 * Takes no argument and returns the impl's getCompress value.
	 */
	public int setCompress() {
		return getVirtualImpl().getCompress();
	}

	@Override
	public SocketChannel getChannel() {
		return channel;
	}

	public boolean isConnectionPending() {
		return getVirtualImpl().isConnectionPending();
	}

}
