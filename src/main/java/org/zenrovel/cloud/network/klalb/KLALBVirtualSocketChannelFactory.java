/*
 * Creates socket channels of the virtual KLALB kind, all tied to the one controller given at
 * construction. Every overload opens an unconnected channel through the no-argument method, binds
 * a local address if one is given, then connects.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import org.zenrovel.cloud.network.SocketChannelFactory;

public class KLALBVirtualSocketChannelFactory extends SocketChannelFactory {

	/**
	 * Shared by every channel this factory opens.
	 */
	private KLALBController controller;

	public KLALBVirtualSocketChannelFactory(KLALBController controller) {
		this.controller = controller;
	}

	public SocketChannel createSocketChannel() throws IOException {
		return KLALBVirtualSocketChannel.open(controller);
	}

	/**
	 * InetSocketAddress tries to resolve the host name here; a name it can't resolve gives an
	 * unresolved address, not an exception from this constructor.
	 */
	public SocketChannel createSocketChannel(String host, int port) throws IOException, UnknownHostException {
		SocketChannel sc = createSocketChannel();
		sc.connect(new InetSocketAddress(host, port));
		return sc;
	}

	public SocketChannel createSocketChannel(InetAddress address, int port) throws IOException {
		SocketChannel sc = createSocketChannel();
		sc.connect(new InetSocketAddress(address, port));
		return sc;
	}

	public SocketChannel createSocketChannel(String host, int port, InetAddress localAddr, int localPort) throws IOException, UnknownHostException {
		SocketChannel sc = createSocketChannel();
		// The local address is bound before connecting, so the connection starts from that
		// address.
		sc.bind(new InetSocketAddress(localAddr, localPort));
		sc.connect(new InetSocketAddress(host, port));
		return sc;
	}

	public SocketChannel createSocketChannel(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
		SocketChannel sc = createSocketChannel();
		sc.bind(new InetSocketAddress(localAddr, localPort));
		sc.connect(new InetSocketAddress(address, port));
		return sc;
	}

}
