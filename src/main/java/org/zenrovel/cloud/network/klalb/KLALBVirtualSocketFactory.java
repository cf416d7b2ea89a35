/*
 * Hands out KLALBVirtualSocket instances that all share the one controller given at construction.
 * Each overload passes its arguments unchanged to the socket constructor with the same shape.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * Each call builds a new stream socket on the shared controller.
 */
public class KLALBVirtualSocketFactory extends SocketFactory {

	/**
	 * Set only in the constructor and never replaced, so every socket this factory builds shares
	 * it.
	 */
	private KLALBController controller;

	public KLALBVirtualSocketFactory(KLALBController controller) {
		this.controller = controller;
	}

	public KLALBController getController() {
		return controller;
	}

	@Override
	public Socket createSocket() throws IOException {
		// This socket is returned unconnected.
		return new KLALBVirtualSocket(controller);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		// The host is passed on as a string; this factory does no name lookup of its own.
		return new KLALBVirtualSocket(controller, host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return new KLALBVirtualSocket(controller, host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException, UnknownHostException {
		return new KLALBVirtualSocket(controller, host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return new KLALBVirtualSocket(controller, address, port, localAddress, localPort);
	}
}
