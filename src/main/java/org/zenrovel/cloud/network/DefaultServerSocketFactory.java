/*
 * A ServerSocketFactory whose every overload calls the matching java.net.ServerSocket constructor,
 * so binding, backlog and interface choice all follow the platform behaviour.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

/**
 * This class creates plain TCP <code>ServerSocket</code>s.
 */
public class DefaultServerSocketFactory extends ServerSocketFactory {

	public DefaultServerSocketFactory() {
		super();
	}

	/**
	 * An unbound server socket.
	 */
	@Override
	public ServerSocket createServerSocket() throws IOException {
		return new ServerSocket();
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		// A port of 0 lets the system pick any free port.
		return new ServerSocket(port);
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return new ServerSocket(port, backlog);
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
		// A null ifAddress accepts connections on all local addresses.
		return new ServerSocket(port, backlog, ifAddress);
	}
}
