package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * This class creates plain <code>DatagramSocket</code>s.
 */
public class DefaultDatagramSocketFactory extends DatagramSocketFactory {
	/**
	 * Creates a connected datagram socket.
	 * 
	 * @param host
	 *            the server host name
	 * @param port
	 *            the specified server port
	 * @return the connected <code>DatagramSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramSocket</code> could not be created,
	 *                or the socket could not connect to the specified host on
	 *                the specified remote port.
	 * @exception UnknownHostException
	 *                if the IP address of the host could not be determined
	 */
	@Override
	public DatagramSocket createSocket(String host, int port) throws IOException, UnknownHostException {
		// The socket is bound to an ephemeral port on the wildcard address. Connecting a datagram
		// socket sends nothing. It only fixes the peer, and packets from other addresses are no
		// longer received.
		DatagramSocket dg = new DatagramSocket();
		// The host name is resolved when this InetSocketAddress is built.
		dg.connect(new InetSocketAddress(host, port));
		return dg;
	}

	/**
	 * Creates a <code>DatagramSocket</code> connected to the specified remote
	 * address and remote port.
	 *
	 * @param address
	 *            the remote address for the socket
	 * @param port
	 *            the remote port for the socket
	 * @return the connected <code>DatagramSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramSocket</code> could not be created,
	 *                or the socket could not connect to the specified address
	 *                on the specified remote port.
	 */
	@Override
	public DatagramSocket createSocket(InetAddress address, int port) throws IOException {
		DatagramSocket dg = new DatagramSocket();
		// The port must be in the range 0 to 65535, or connect throws IllegalArgumentException.
		dg.connect(address, port);
		return dg;
	}

	/**
	 * Creates a connected <code>DatagramSocket</code>, bound to the specified
	 * local address and local port, and to the specified remote host and remote
	 * port.
	 *
	 * @param host
	 *            the server host
	 * @param port
	 *            the specified server port
	 * @param localAddress
	 *            the local address the socket is bound to
	 * @param localPort
	 *            the local port the socket is bound to
	 * @return the <code>DatagramSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramSocket</code> could not be created,
	 *                or the socket could not connect to the specified host on
	 *                the specified remote port.
	 * @exception UnknownHostException
	 *                if the IP address of the host could not be determined
	 */
	@Override
	public DatagramSocket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
		// A null localAddress binds the wildcard address, and localPort 0 picks an ephemeral port.
		DatagramSocket dg = new DatagramSocket(new InetSocketAddress(localAddress, localPort));
		dg.connect(new InetSocketAddress(host, port));
		return dg;
	}

	/**
	 * Creates a connected <code>DatagramSocket</code>, bound to the specified
	 * local address and local port, and to the specified remote address and
	 * remote port.
	 *
	 * @param address
	 *            the remote address for the socket
	 * @param port
	 *            the remote port for the socket
	 * @param localAddress
	 *            the local address the socket is bound to
	 * @param localPort
	 *            the local port the socket is bound to
	 * @return the connected <code>DatagramSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramSocket</code> could not be created,
	 *                or the socket could not connect to the specified address
	 *                on the specified remote port.
	 */
	@Override
	public DatagramSocket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		// As above, null localAddress means wildcard and localPort 0 means ephemeral.
		DatagramSocket dg = new DatagramSocket(new InetSocketAddress(localAddress, localPort));
		dg.connect(address, port);
		return dg;
	}
}
