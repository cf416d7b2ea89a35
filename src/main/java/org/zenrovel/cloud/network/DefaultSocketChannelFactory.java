/*
 * Opens SocketChannels and connects them, in some overloads after binding a local address. Every
 * connecting overload gets its channel from createSocketChannel(), so a subclass that overrides
 * that one method changes how all of them open channels.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

public class DefaultSocketChannelFactory extends SocketChannelFactory {
	@Override
	public SocketChannel createSocketChannel() throws IOException {
		return SocketChannel.open();
	}

	@Override
	public SocketChannel createSocketChannel(String host, int port) throws IOException {
		SocketChannel conn = createSocketChannel();
		// The channel is in blocking mode, so connect returns only once connected. A host name
		// that cannot be resolved raises UnresolvedAddressException, not UnknownHostException.
		conn.connect(new InetSocketAddress(host, port));
		return conn;
	}

	@Override
	public SocketChannel createSocketChannel(InetAddress address, int port) throws IOException {
		SocketChannel conn = createSocketChannel();
		conn.connect(new InetSocketAddress(address, port));
		return conn;
	}

	@Override
	public SocketChannel createSocketChannel(String host, int port, InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException {
		SocketChannel conn = createSocketChannel();
		// Bind must come before connect, because a connected channel is already bound. A localPort
		// of 0 lets the system choose the port.
		conn.bind(new InetSocketAddress(localAddress, localPort));
		conn.connect(new InetSocketAddress(host, port));
		return conn;
	}

	@Override
	public SocketChannel createSocketChannel(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		SocketChannel conn = createSocketChannel();
		conn.bind(new InetSocketAddress(localAddress, localPort));
		conn.connect(new InetSocketAddress(address, port));
		return conn;
	}
}
