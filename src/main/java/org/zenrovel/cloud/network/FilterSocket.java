/*
 * Wraps another Socket and sends every call to it, so a subclass can override single methods and
 * still reach the real connection through the protected field. The object's own superclass socket
 * comes from the no-argument constructor and is never bound or connected. Address queries, state
 * checks, options, streams and close therefore all report on or act on the wrapped socket. No
 * method adds behaviour of its own, apart from setOption returning the wrapper.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * Forwards calls to the wrapped Socket, as FilterServerSocket does for server sockets. The
 * inherited state of this object is never connected, so every method that touches the connection
 * is overridden.
 */
public class FilterSocket extends Socket {

	/**
	 * Every forwarded call goes to this socket; it is set once in the constructor, and a null
	 * value makes each forwarded call throw NullPointerException.
	 */
	protected Socket socket;

	public FilterSocket(Socket socket) {
		// Creates an unconnected socket of the default implementation as the superclass state;
		// only the wrapped socket is ever connected.
		super();
		this.socket = socket;
	}

	@Override
	public void connect(SocketAddress endpoint) throws IOException {
		// Only the wrapped socket connects, which is why isConnected and the address getters are
		// forwarded as well.
		socket.connect(endpoint);
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		socket.connect(endpoint, timeout);
	}

	@Override
	public void bind(SocketAddress bindpoint) throws IOException {
		socket.bind(bindpoint);
	}

	@Override
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	@Override
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return socket.getLocalSocketAddress();
	}

	@Override
	public SocketChannel getChannel() {
		// Gives the wrapped socket's channel, which is null unless that socket was created from a
		// SocketChannel.
		return socket.getChannel();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// The streams belong to the wrapped socket, so bytes read or written through them bypass
		// every method of this class.
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		socket.setSoLinger(on, linger);
	}

	@Override
	public int getSoLinger() throws SocketException {
		return socket.getSoLinger();
	}

	@Override
	public void sendUrgentData(int data) throws IOException {
		socket.sendUrgentData(data);
	}

	@Override
	public void setOOBInline(boolean on) throws SocketException {
		socket.setOOBInline(on);
	}

	@Override
	public boolean getOOBInline() throws SocketException {
		return socket.getOOBInline();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	@Override
	public void setSendBufferSize(int size) throws SocketException {
		socket.setSendBufferSize(size);
	}

	@Override
	public int getSendBufferSize() throws SocketException {
		return socket.getSendBufferSize();
	}

	@Override
	public void setReceiveBufferSize(int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	@Override
	public int getReceiveBufferSize() throws SocketException {
		return socket.getReceiveBufferSize();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		socket.setKeepAlive(on);
	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return socket.getKeepAlive();
	}

	@Override
	public void setTrafficClass(int tc) throws SocketException {
		socket.setTrafficClass(tc);
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return socket.getTrafficClass();
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException {
		socket.setReuseAddress(on);
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return socket.getReuseAddress();
	}

	@Override
	public void close() throws IOException {
		// Closes only the wrapped socket; the superclass socket created in the constructor is left
		// as it is.
		socket.close();
	}

	@Override
	public void shutdownInput() throws IOException {
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		socket.shutdownOutput();
	}

	@Override
	public String toString() {
		// Shows the wrapped socket's text, so a log cannot tell this wrapper from the socket it
		// wraps.
		return socket.toString();
	}

	@Override
	public boolean isConnected() {
		// Answers from the wrapped socket, since the superclass state would always report false.
		return socket.isConnected();
	}

	@Override
	public boolean isBound() {
		return socket.isBound();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return socket.isOutputShutdown();
	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	@Override
	public <T> Socket setOption(SocketOption<T> name, T value) throws IOException {
		socket.setOption(name, value);
		// Returns this wrapper rather than the wrapped socket, so chained setOption calls keep
		// going through the filter.
		return this;
	}

	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException {
		return socket.getOption(name);
	}

	@Override
	public Set<SocketOption<?>> supportedOptions() {
		return socket.supportedOptions();
	}
}
