/*
 * Opens ServerSocketChannels and binds them according to the requested port, backlog and interface
 * address.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * This class creates plain <code>ServerSocketChannel</code>s.
 */
public class DefaultServerSocketChannelFactory extends ServerSocketChannelFactory {


	@Override
	public ServerSocketChannel createServerSocketChannel() throws IOException {
		// Returned unbound; the caller must bind it before accepting.
		return ServerSocketChannel.open();
	}

	@Override
	public ServerSocketChannel createServerSocketChannel(int port) throws IOException {
		ServerSocketChannel ssc = ServerSocketChannel.open();
		// InetSocketAddress(port) uses the wildcard address, so the channel listens on all
		// interfaces; port 0 picks an ephemeral port.
		ssc.bind(new InetSocketAddress(port));
		return ssc;
	}

	@Override
	public ServerSocketChannel createServerSocketChannel(int port, int backlog) throws IOException {
		ServerSocketChannel ssc = ServerSocketChannel.open();
		ssc.bind(new InetSocketAddress(port),backlog);
		return ssc;
	}

	@Override
	public ServerSocketChannel createServerSocketChannel(int port, int backlog, InetAddress ifAddress)
			throws IOException {
		ServerSocketChannel ssc = ServerSocketChannel.open();
		// A null ifAddress gives the wildcard address, and a backlog below 1 makes the channel use
		// its default.
		ssc.bind(new InetSocketAddress(ifAddress, port),backlog);
		return ssc;
	}

}
