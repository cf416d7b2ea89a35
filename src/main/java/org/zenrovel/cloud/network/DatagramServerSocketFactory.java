package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;

/**
 * This class creates <code>DatagramServerSocket</code>s.
 */
public abstract class DatagramServerSocketFactory {
	/**
	 * Returns a server socket bound to an automatically chosen port.
	 * 
	 * @return the <code>DatagramServerSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramServerSocket</code> could not be
	 *                created.
	 * 
	 * @see DatagramServerSocket#DatagramServerSocket(SocketAddress)
	 */
	public DatagramServerSocket createDatagramServerSocket() throws IOException {
		// A null address binds an ephemeral port on the wildcard address. That opens one receive
		// socket and thread per address of every interface that is up.
		return new DatagramServerSocket((SocketAddress) null);
	}

	/**
	 * Returns a server socket bound to a specified port. A port number of
	 * <code>0</code> means that the port number is to be automatically chosen.
	 * 
	 * @param port
	 *            the port number
	 * @return the <code>DatagramServerSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramServerSocket</code> could not be
	 *                created.
	 * 
	 * @see DatagramServerSocket#DatagramServerSocket(int)
	 */

	public abstract DatagramServerSocket createDatagramServerSocket(int port)
			throws IOException;

	/**
	 * Returns a server socket bound to a specified port, and uses the specified
	 * connection backlog. A port number of <code>0</code> means that the port
	 * number is to be automatically chosen. An implementation may use the
	 * specified backlog value or ignore it.
	 * 
	 * @param port
	 *            the port number
	 * @param backlog
	 *            the connection backlog
	 * @return the <code>DatagramServerSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramServerSocket</code> could not be
	 *                created.
	 * 
	 * @see DatagramServerSocket#DatagramServerSocket(int, int)
	 */

	public abstract DatagramServerSocket createDatagramServerSocket(int port, int backlog)
			throws IOException;

	/**
	 * Returns a server socket bound to a specified port, and uses the specified
	 * connection backlog and <i>local IP address</i>. The local IP address is
	 * the address of the interface on the local host to which the socket binds.
	 * 
	 * <P>
	 * If <code>ifAddress</code> is <code>null</code>, the socket binds to
	 * all local addresses. A port number of <code>0</code> means that the port
	 * number is to be automatically chosen.
	 * 
	 * 
	 * An implementation may use the specified backlog value or ignore it.
	 * 
	 * @param port
	 *            the port number
	 * @param backlog
	 *            the listen backlog
	 * @param ifAddress
	 *            the network interface address to bind to
	 * @return the <code>DatagramServerSocket</code>
	 * @exception IOException
	 *                if the <code>DatagramServerSocket</code> could not be
	 *                created.
	 * 
	 * @see DatagramServerSocket#DatagramServerSocket(int, int, InetAddress)
	 */
	public abstract DatagramServerSocket createDatagramServerSocket(int port, int backlog,
			InetAddress ifAddress) throws IOException;
}
