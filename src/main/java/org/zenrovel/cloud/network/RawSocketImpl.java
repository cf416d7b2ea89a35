/*
 * Abstract contract for a raw socket implementation. Subclasses supply creation, binding, the
 * IP_HDRINCL and timeout settings, multicast membership, and datagram send, peek and receive. The
 * base class refuses generic options, connect and disconnect by throwing, and reports no readable
 * bytes. Implementations are obtained through RawSocketImplFactory.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketOption;
import java.net.SocketOptions;
import java.util.Objects;

public abstract class RawSocketImpl implements SocketOptions {

	/**
	 * Returns the number of bytes available for reading from the current socket.
	 * 
	 * @return 0
	 */
	int dataAvailable() {
		// Subclasses that do not override this report nothing readable.
		return 0;
	}

	/**
	 * Creates a raw socket.
	 * 
	 * @throws IOException if creating the socket fails
	 */
	protected abstract void create() throws IOException;

	/**
	 * Enables or disables the IP_HDRINCL option
	 *
	 * @param include {@code true} to include the IP header
	 * @throws IOException if the option cannot be set
	 */
	protected abstract void setIPHeaderInclude(boolean include) throws IOException;

	/**
	 * Returns true if the IP_HDRINCL socket option is enabled
	 *
	 * @return true if the IP_HDRINCL socket option is enabled
	 * @throws IOException if reading the option fails
	 */
	protected abstract boolean getIPHeaderInclude() throws IOException;

	protected abstract void setUseSelectTimeout(boolean enable) throws IOException;
	protected abstract boolean getUseSelectTimeout() throws IOException;

	protected abstract void setSendTimeout(int timeout) throws IOException;
	protected abstract int getSendTimeout() throws IOException;

	protected abstract void setReceiveTimeout(int timeout) throws IOException;
	protected abstract int getReceiveTimeout() throws IOException;


	/**
	 * close declares no checked exception, so implementations must handle close failures
	 * themselves.
	 */
	protected abstract void close();

	protected abstract void bind(InetAddress address, int port) throws SocketException;

	/**
	 * A null name throws NullPointerException. Any other name always throws
	 * UnsupportedOperationException unless a subclass overrides this for the options it supports.
	 */
	protected <T> void setOption(SocketOption<T> name, T value) throws IOException {
		Objects.requireNonNull(name);
		throw new UnsupportedOperationException("'" + name + "' not supported");
	}

	/**
	 * Same rule as setOption: null is rejected, and every option is unsupported unless overridden.
	 */
	protected <T> T getOption(SocketOption<T> name) throws IOException {
		Objects.requireNonNull(name);
		throw new UnsupportedOperationException("'" + name + "' not supported");
	}

	/**
	 * join and leave take only an address, while joinGroup and leaveGroup also name the network
	 * interface to use.
	 */
	protected abstract void join(InetAddress inetaddr) throws IOException;

	protected abstract void leave(InetAddress inetaddr) throws IOException;

	protected abstract void joinGroup(InetAddress mcastaddr, NetworkInterface netIf) throws IOException;

	protected abstract void leaveGroup(InetAddress mcastaddr, NetworkInterface netIf) throws IOException;

	/**
	 * Sends a datagram DatagramPacket.
	 * 
	 * @param p the DatagramPacket to be sent
	 */
	protected abstract void send(DatagramPacket p) throws IOException;

	protected abstract InetAddress peek() throws IOException;

	protected abstract void peekData(DatagramPacket p) throws IOException;

	/**
	 * Receive the datagram packet.
	 * 
	 * @param p the Packet Received.
	 */
	protected abstract void receive(DatagramPacket p) throws IOException;

	/**
	 * Always throws unless overridden, so a raw socket cannot be connected through this base.
	 */
	protected void connect(InetAddress inetAddress) throws SocketException {
		throw new SocketException("connect not implemented");
	}

	/**
	 * Disconnect the socket.
	 * 
	 * @throws UncheckedIOException always, disconnect is not implemented
	 */
	protected void disconnect() {
		// Wrapped in UncheckedIOException because the signature declares no checked exception.
		throw new UncheckedIOException(new SocketException("disconnect not implemented"));
	}
}
