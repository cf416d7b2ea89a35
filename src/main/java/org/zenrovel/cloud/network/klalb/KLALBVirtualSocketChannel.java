/*
 * Adapts a virtual socket impl to the SocketChannel API and keeps its own state flags. bound and
 * connected record what bind, connect or the accepting server channel have done. inputShutdown
 * makes reads report end of stream without telling the impl. Reads and writes go straight to the
 * impl's KLTP streams through their ByteBuffer methods. shutdownOutput closes only the output
 * stream, while closing the channel closes the whole impl.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyBoundException;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

import org.zenrovel.cloud.network.kltp.KLTPInputStream;
import org.zenrovel.cloud.network.kltp.KLTPOutputStream;

/**
 * Blocking SocketChannel face of a {@link KLALBVirtualSocketImpl}: a KLTP stream on the
 * controller's virtual IPv6 stack. Non-blocking mode and selectors are not supported.
 */
public class KLALBVirtualSocketChannel extends SocketChannel {
	/**
	 * Connect timeout in milliseconds; connect passes it because the SocketChannel API has no
	 * timeout argument.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	private static final Set<SocketOption<?>> OPTIONS = Set.of(StandardSocketOptions.TCP_NODELAY,
			StandardSocketOptions.SO_KEEPALIVE, StandardSocketOptions.SO_RCVBUF, StandardSocketOptions.SO_SNDBUF,
			StandardSocketOptions.SO_REUSEADDR);

	private KLALBController controller;
	private KLALBVirtualSocketImpl impl;
	/**
	 * The three flags are volatile so a change made on one thread is seen by others; they mirror
	 * what this channel has done rather than asking the impl.
	 */
	private volatile boolean bound;
	private volatile boolean connected;
	private volatile boolean inputShutdown;

	KLALBVirtualSocketChannel(KLALBController controller, KLALBVirtualSocketImpl impl, boolean connected) {
		super(SelectorProvider.provider());
		this.controller = controller;
		this.impl = impl;
		this.connected = connected;
		// A channel created already connected, as accept does, counts as bound too, so
		// getLocalAddress answers at once.
		this.bound = connected;
	}

	public static SocketChannel open(KLALBController controller) throws IOException {
		// Gives an unbound, unconnected channel around a fresh impl; bind is optional, and connect
		// must come before any read or write.
		return new KLALBVirtualSocketChannel(controller, controller.createVirtualSocketImpl(), false);
	}

	public KLALBController getController() {
		return controller;
	}

	private void ensureOpen() throws ClosedChannelException {
		if (!isOpen())
			throw new ClosedChannelException();
	}

	private void ensureConnected() throws ClosedChannelException {
		ensureOpen();
		// NotYetConnectedException is unchecked, so it escapes even though only
		// ClosedChannelException is declared.
		if (!connected)
			throw new NotYetConnectedException();
	}

	@Override
	public SocketChannel bind(SocketAddress local) throws IOException {
		ensureOpen();
		if (bound)
			throw new AlreadyBoundException();
		// null means the IPv6 wildcard with port 0, as in the server channel.
		InetSocketAddress isa = local == null ? new InetSocketAddress(InetAddress.getByName("::"), 0)
				: (InetSocketAddress) local;
		if (isa.isUnresolved())
			throw new UnresolvedAddressException();
		impl.bind(isa.getAddress(), isa.getPort());
		// Set only after impl.bind returns, so a failed bind leaves the channel unbound.
		bound = true;
		return this;
	}

	@Override
	public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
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
	public SocketChannel shutdownInput() throws IOException {
		ensureConnected();
		// Only this flag changes: data still arrives at the impl, but read returns -1 from now on.
		// Nothing here wakes a read already blocked in the stream.
		inputShutdown = true;
		return this;
	}

	/**
	 * Ends the outgoing stream; the peer reads end-of-stream.
	 */
	@Override
	public SocketChannel shutdownOutput() throws IOException {
		ensureConnected();
		// Only the output stream is closed; this method leaves the input side alone, so reads can
		// continue.
		impl.getOutputStream().close();
		return this;
	}

	@Override
	public Socket socket() {
		throw new UnsupportedOperationException("no Socket adaptor for KLALB virtual channels");
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isConnectionPending() {
		// connect finishes before it returns, so a connection is never pending.
		return false;
	}

	/**
	 * Blocks until the peer answers (10 s at most); an unbound channel is bound to [::]:0 first.
	 */
	@Override
	public boolean connect(SocketAddress remote) throws IOException {
		ensureOpen();
		if (connected)
			throw new AlreadyConnectedException();
		// An address that is not an InetSocketAddress fails with ClassCastException.
		InetSocketAddress isa = (InetSocketAddress) remote;
		if (isa.isUnresolved())
			throw new UnresolvedAddressException();
		impl.connect(isa, CONNECT_TIMEOUT);
		// Both flags change only after impl.connect returns, so a failed or timed-out connect
		// leaves them false.
		bound = true;
		connected = true;
		return true;
	}

	@Override
	public boolean finishConnect() throws IOException {
		ensureOpen();
		// connect always completes synchronously, so this only confirms that it already has.
		if (!connected)
			throw new NotYetConnectedException();
		return true;
	}

	@Override
	public SocketAddress getRemoteAddress() throws IOException {
		ensureOpen();
		if (!connected)
			return null;
		return new InetSocketAddress(impl.getRemoteInetAddress(), impl.getPort());
	}

	@Override
	public SocketAddress getLocalAddress() throws IOException {
		ensureOpen();
		if (!bound)
			return null;
		return new InetSocketAddress(impl.getLocalInetAddress(), impl.getLocalPort());
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		ensureConnected();
		if (inputShutdown)
			return -1;
		// The cast assumes the impl's input stream is a KLTPInputStream, whose ByteBuffer read
		// fills dst directly; any other stream type throws ClassCastException.
		return ((KLTPInputStream) impl.getInputStream()).read(dst);
	}

	@Override
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
		ensureConnected();
		if (inputShutdown)
			return -1;
		return ((KLTPInputStream) impl.getInputStream()).read(dsts, offset, length);
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		ensureConnected();
		// The same cast rule as for read applies here, with KLTPOutputStream.
		return ((KLTPOutputStream) impl.getOutputStream()).write(src);
	}

	@Override
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
		ensureConnected();
		return ((KLTPOutputStream) impl.getOutputStream()).write(srcs, offset, length);
	}

	/**
	 * Sends the bytes written so far now, without waiting for the Nagle delay.
	 */
	public void flush() throws IOException {
		ensureConnected();
		((KLTPOutputStream) impl.getOutputStream()).forceFlush();
	}

	/**
	 * Graceful: the outgoing stream ends with DATAFIN.
	 */
	@Override
	protected void implCloseSelectableChannel() throws IOException {
		// Called once through the channel framework's close, so repeated close calls reach the
		// impl only once.
		impl.close();
	}

	@Override
	protected void implConfigureBlocking(boolean block) throws IOException {
		// As in the server channel, configureBlocking(false) fails and the channel stays in
		// blocking mode.
		if (!block)
			throw new IOException("KLALB virtual channels are blocking only");
	}

	@Override
	public String toString() {
		return "KLALBVirtualSocketChannel [" + impl + "]";
	}
}
