/*
 * Implements each abstract factory method by calling the DatagramServerSocket constructor with the
 * same arguments, passing port, backlog and interface address through unchanged. The variant with
 * no arguments is inherited from the base class.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This class creates plain <code>DatagramServerSocket</code>s.
 */
public class DefaultDatagramServerSocketFactory extends DatagramServerSocketFactory {

	@Override
	public DatagramServerSocket createDatagramServerSocket(int port) throws IOException {
		return new DatagramServerSocket(port);
	}

	@Override
	public DatagramServerSocket createDatagramServerSocket(int port, int backlog) throws IOException {
		return new DatagramServerSocket(port, backlog);
	}

	@Override
	public DatagramServerSocket createDatagramServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
		return new DatagramServerSocket(port, backlog, ifAddress);
	}

}
