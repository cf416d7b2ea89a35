/*
 * A SocketFactory whose overloads call the matching java.net.Socket constructor; every overload
 * except the no-argument one connects before it returns.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * This class creates plain TCP <code>Socket</code>s.
 */
public class DefaultSocketFactory extends SocketFactory {

	/**
	 * The unconnected socket that connectSocket binds and connects itself.
	 */
	@Override
	public Socket createSocket() throws IOException {
		return new Socket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		// The host name is resolved first; a failed lookup raises UnknownHostException before any
		// connection attempt.
		return new Socket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return new Socket(address, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException {
		// Binds to localAddress and localPort before connecting; a localPort of 0 picks any free
		// port.
		return new Socket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return new Socket(address, port, localAddress, localPort);
	}
}
