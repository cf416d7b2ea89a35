package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class creates <code>DatagramSocket</code>s.
 */
public abstract class DatagramSocketFactory {
	/**
	 * Creates an unbound DatagramSocket.
	 * 
	 * @return the <code>DatagramSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramSocket</code> could not be created.
	 * 
	 * @see DatagramSocket#DatagramSocket(java.net.SocketAddress)
	 */
	public DatagramSocket createSocket() throws IOException {
		// A null bind address gives an unbound socket. It must be bound before it can receive,
		// while sending binds it to an ephemeral port on the wildcard address.
		return new DatagramSocket(null);
	}

	/**
	 * Creates a DatagramSocket and connects it to the specified port number on
	 * the named host.
	 * 
	 * @param host
	 *            the server host
	 * @param port
	 *            the server port
	 * @return the <code>DatagramSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramSocket</code> could not be created,
	 *                or the socket could not connect to the specified host on
	 *                the specified port.
	 * @exception UnknownHostException
	 *                if the IP address of the host could not be determined
	 */
	public abstract DatagramSocket createSocket(String host, int port)
			throws IOException, UnknownHostException;

	/**
	 * Creates a DatagramSocket and connects it to the specified port number at
	 * the specified IP address.
	 * 
	 * @param address
	 *            the server address
	 * @param port
	 *            the server port
	 * @return the <code>DatagramSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramSocket</code> could not be created,
	 *                or the socket could not connect to the specified address
	 *                on the specified port.
	 */

	public abstract DatagramSocket createSocket(InetAddress address, int port)
			throws IOException;

	/**
	 * Creates a DatagramSocket and connects it to the specified remote host on
	 * the specified remote port. The DatagramSocket will also bind() to the
	 * local address and port supplied.
	 * 
	 * @param host
	 *            the server host
	 * @param port
	 *            the server port
	 * @param localAddress
	 *            the local address the <code>DatagramSocket</code> is bound to
	 * @param localPort
	 *            the local port the <code>DatagramSocket</code> is bound to
	 * @return the <code>DatagramSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramSocket</code> could not be created,
	 *                or the socket could not bind to the specified local port,
	 *                or the socket could not connect to the specified host on
	 *                the specified remote port.
	 * @exception UnknownHostException
	 *                if the IP address of the host could not be determined
	 */
	public abstract DatagramSocket createSocket(String host, int port,
			InetAddress localAddress, int localPort) throws IOException,
			UnknownHostException;

	/**
	 * Creates a DatagramSocket and connects it to the specified remote address
	 * on the specified remote port. The DatagramSocket will also bind() to the
	 * local address and port supplied.
	 * 
	 * @param address
	 *            the server address
	 * @param port
	 *            the server port
	 * @param localAddress
	 *            the local address the <code>DatagramSocket</code> is bound to
	 * @param localPort
	 *            the local port the <code>DatagramSocket</code> is bound to
	 * @return the <code>DatagramSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramSocket</code> could not be created,
	 *                or the socket could not bind to the specified local port,
	 *                or the socket could not connect to the specified address on
	 *                the specified remote port.
	 */
	public abstract DatagramSocket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException;
}
