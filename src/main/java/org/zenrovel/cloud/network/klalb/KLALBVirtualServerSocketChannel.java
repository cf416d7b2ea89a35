/*
 * Adapts the controller's virtual socket impl to the ServerSocketChannel API. The constructor
 * takes one impl from the controller, and bind both binds it and starts listening. Each accept
 * takes a fresh impl from the controller, lets the listening impl fill it, and wraps it as an
 * already connected KLALBVirtualSocketChannel. bind must come before accept, and closing the
 * channel closes the listening impl. Only blocking mode exists.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.channels.AlreadyBoundException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

/**
 * Blocking ServerSocketChannel face of a listening {@link KLALBVirtualSocketImpl}: a KLTP listener
 * on the controller's virtual IPv6 stack.
 */
public class KLALBVirtualServerSocketChannel extends ServerSocketChannel {
	private static final Set<SocketOption<?>> OPTIONS = Set.of(StandardSocketOptions.SO_RCVBUF,
			StandardSocketOptions.SO_REUSEADDR);

	private KLALBController controller;
	private KLALBVirtualSocketImpl impl;
	/**
	 * Volatile, so an accept on another thread sees a completed bind without locking.
	 */
	private volatile boolean bound;

	protected KLALBVirtualServerSocketChannel(KLALBController controller) {
		super(SelectorProvider.provider());
		this.controller = controller;
		this.impl = controller.createVirtualSocketImpl();
	}

	public static ServerSocketChannel open(KLALBController controller) throws IOException {
		return new KLALBVirtualServerSocketChannel(controller);
	}

	public KLALBController getController() {
		return controller;
	}

	private void ensureOpen() throws ClosedChannelException {
		if (!isOpen())
			throw new ClosedChannelException();
	}

	/**
	 * A null address means [::]:0; a backlog below 1 means 50.
	 */
	@Override
	public ServerSocketChannel bind(SocketAddress local, int backlog) throws IOException {
		ensureOpen();
		if (bound)
			throw new AlreadyBoundException();
		// The "::" literal is parsed without a name lookup and gives the IPv6 wildcard; an address
		// that is not an InetSocketAddress fails with ClassCastException.
		InetSocketAddress isa = local == null ? new InetSocketAddress(InetAddress.getByName("::"), 0)
				: (InetSocketAddress) local;
		if (isa.isUnresolved())
			throw new UnresolvedAddressException();
		impl.bind(isa.getAddress(), isa.getPort());
		impl.listen(backlog < 1 ? 50 : backlog);
		// Set only after both bind and listen return, so a failure leaves bound false and bind can
		// be called again.
		bound = true;
		return this;
	}

	@Override
	public <T> ServerSocketChannel setOption(SocketOption<T> name, T value) throws IOException {
		ensureOpen();
		return this;
	}

	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException {
		ensureOpen();
		return null;
	}

	@Override
	public Set<SocketOption<?>> supportedOptions() {
		return OPTIONS;
	}

	@Override
	public ServerSocket socket() {
		throw new UnsupportedOperationException("no ServerSocket adaptor for KLALB virtual channels");
	}

	/**
	 * Blocks until a session arrives; throws SocketException once the channel is closed.
	 */
	@Override
	public SocketChannel accept() throws IOException {
		ensureOpen();
		if (!bound)
			throw new NotYetBoundException();
		// A fresh impl for each session; the listening impl fills it in while this thread blocks.
		KLALBVirtualSocketImpl s = controller.createVirtualSocketImpl();
		impl.accept(s);
		// true marks the new channel as both connected and bound, so it needs no connect call.
		return new KLALBVirtualSocketChannel(controller, s, true);
	}

	@Override
	public SocketAddress getLocalAddress() throws IOException {
		ensureOpen();
		if (!bound)
			return null;
		// Read from the impl each time rather than from the bind argument.
		return new InetSocketAddress(impl.getLocalInetAddress(), impl.getLocalPort());
	}

	@Override
	protected void implCloseSelectableChannel() throws IOException {
		// Called once through the channel framework's close, so a second close never reaches the
		// impl.
		impl.close();
	}

	@Override
	protected void implConfigureBlocking(boolean block) throws IOException {
		// configureBlocking(false) fails here, and the channel stays in blocking mode.
		if (!block)
			throw new IOException("KLALB virtual channels are blocking only");
	}

	@Override
	public String toString() {
		return "KLALBVirtualServerSocketChannel [" + impl + "]";
	}
}
