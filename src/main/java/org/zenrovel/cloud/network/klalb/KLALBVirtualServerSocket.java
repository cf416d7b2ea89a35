/*
 * Server socket on the KLALB virtual network: each instance gets a new socket impl from the
 * controller, port-taking constructors bind and listen through the inherited bind, and accept
 * hands a fresh KLALBVirtualSocket to implAccept to be filled.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.zenrovel.cloud.network.VirtualServerSocket;

public class KLALBVirtualServerSocket extends VirtualServerSocket {

	private KLALBController controler;

	protected ServerSocketChannel channel;

	public KLALBVirtualServerSocket(KLALBController controler) throws IOException {
		super(controler.createVirtualSocketImpl());
		this.controler = controler;
	}

	@Override
	protected KLALBVirtualSocketImpl getVirtualImpl() {
		return (KLALBVirtualSocketImpl) super.getVirtualImpl();
	}

	public KLALBVirtualServerSocket(KLALBController controler, int port) throws IOException {
		this(controler, port, 50, null);
	}

	public KLALBVirtualServerSocket(KLALBController controler, int port, int backlog) throws IOException {
		this(controler, port, backlog, null);
	}

	public KLALBVirtualServerSocket(KLALBController controler, int port, int backlog, InetAddress bindAddr)
			throws IOException {
		this(controler);
		// A backlog of 0 or less becomes 50, matching the port-only constructor.
		if (backlog < 1) {
			backlog = 50;
		}
		try {
			bind(new InetSocketAddress(bindAddr, port), backlog);
		} catch (SecurityException e) {
			// Closes before rethrowing so a failed bind leaves no half-open socket behind.
			close();
			throw e;
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	protected KLALBController getControler() {
		return controler;
	}

	@Override
	public KLALBVirtualSocket accept() throws IOException {
		// Each accepted connection gets its own impl from the controller through the
		// KLALBVirtualSocket constructor.
		KLALBVirtualSocket s2 = new KLALBVirtualSocket(controler);
		implAccept(s2);
		return s2;
	}

	@Override
	public ServerSocketChannel getChannel() {
		return channel;
	}

}
