/*
 * Wraps an existing ServerSocket and forwards binding, options, state queries and close to it,
 * while accept wraps each accepted Socket in a FilterSocket. Subclasses change that wrapping by
 * overriding socketFilterFunction. Only the overridden methods reach the wrapped socket; any other
 * inherited ServerSocket method acts on this object's own, separate state.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;

public class FilterServerSocket extends ServerSocket {

	private ServerSocket serversocket;

	/**
	 * The implicit super() creates an unbound ServerSocket of its own, which is why this
	 * constructor declares IOException.
	 */
	public FilterServerSocket(ServerSocket serversocket) throws IOException {
		this.serversocket = serversocket;
	}
	@Override
	public void bind(SocketAddress endpoint) throws IOException {
		serversocket.bind(endpoint);
	}

	@Override
	public void bind(SocketAddress endpoint, int backlog) throws IOException {
		serversocket.bind(endpoint, backlog);
	}

	@Override
	public InetAddress getInetAddress() {
		return serversocket.getInetAddress();
	}

	@Override
	public int getLocalPort() {
		return serversocket.getLocalPort();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return serversocket.getLocalSocketAddress();
	}

	@Override
	public FilterSocket accept() throws IOException {
		// Anything the wrapped accept throws, including a timeout set through setSoTimeout,
		// propagates before any wrapping happens.
		return socketFilterFunction(serversocket.accept());
	}
	/**
	 * Hook called once per accepted socket; the base version returns a new FilterSocket around it.
	 */
	protected FilterSocket socketFilterFunction(Socket socket) {
		return new FilterSocket(socket);
	}

	@Override
	public void close() throws IOException {
		serversocket.close();
	}

	@Override
	public ServerSocketChannel getChannel() {
		// Returns the wrapped socket's channel, which is null unless that socket was itself
		// created from a ServerSocketChannel.
		return serversocket.getChannel();
	}

	@Override
	public boolean isBound() {
		return serversocket.isBound();
	}

	@Override
	public boolean isClosed() {
		return serversocket.isClosed();
	}

	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		serversocket.setSoTimeout(timeout);
	}

	@Override
	public synchronized int getSoTimeout() throws IOException {
		return serversocket.getSoTimeout();
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException {
		serversocket.setReuseAddress(on);
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return serversocket.getReuseAddress();
	}

	@Override
	public String toString() {
		return serversocket.toString();
	}

	@Override
	public synchronized void setReceiveBufferSize(int size) throws SocketException {
		serversocket.setReceiveBufferSize(size);
	}

	@Override
	public synchronized int getReceiveBufferSize() throws SocketException {
		return serversocket.getReceiveBufferSize();
	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		serversocket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}
}
