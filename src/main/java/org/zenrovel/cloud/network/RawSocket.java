/*
 * Wraps a RawSocketImpl with a closed flag. The constructors create the impl and may bind it. send
 * and receive check the flag before passing the call on, and close releases the impl once.
 */
package org.zenrovel.cloud.network;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A raw IP socket whose work is done by a RawSocketImpl, as a DatagramSocket's is by its impl. It is
 * bound to an address and a protocol number, and sends and receives the payloads of that protocol.
 */
public class RawSocket implements Closeable {

	private final RawSocketImpl impl;
	private volatile boolean closed = false;

	/**
	 * An unbound socket.
	 */
	protected RawSocket(RawSocketImpl impl) {
		this.impl = impl;
		try {
			// create runs inside a constructor that declares no IOException, so a failure there is
			// rethrown as UncheckedIOException.
			impl.create();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Bound to all protocols (-1), where the impl supports that.
	 */
	public RawSocket(RawSocketImpl impl, InetAddress bindAddress) throws SocketException {
		this(impl, bindAddress, -1);
	}

	public RawSocket(RawSocketImpl impl, InetAddress bindAddress, int bindProtocol) throws SocketException {
		this(impl);
		// The delegated constructor has already called create, so bind always runs on a created
		// impl.
		impl.bind(bindAddress, bindProtocol);
	}

	public void send(DatagramPacket p) throws IOException {
		// Checked before every call, so use after close fails with SocketException rather than
		// reaching the impl.
		if (closed) {
			throw new SocketException("Socket is closed");
		}
		impl.send(p);
	}

	/**
	 * Blocks until a packet arrives, then fills p with its payload and source address.
	 */
	public void receive(DatagramPacket p) throws IOException {
		if (closed) {
			throw new SocketException("Socket is closed");
		}
		impl.receive(p);
	}

	@Override
	public void close() {
		if (!closed) {
			// The flag is set before impl.close, so a later close finds it set and does nothing.
			closed = true;
			impl.close();
		}
	}
}
