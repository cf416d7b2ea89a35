/*
 * Creates KLALBVirtualDatagramSocket instances that all share one controller. The variants that
 * take a host or address connect each new socket straight away. The variants with a local address
 * bind it before connecting.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.zenrovel.cloud.network.DatagramSocketFactory;

public class KLALBVirtualDatagramSocketFactory extends DatagramSocketFactory {
	private KLALBController controller;

	public KLALBVirtualDatagramSocketFactory(KLALBController controller) {
		this.controller = controller;
	}

	public KLALBController getController() {
		return controller;
	}
	

	@Override
	public DatagramSocket createSocket() throws IOException {
		// A null bind address leaves the socket unbound, for the caller to bind or connect later.
		return new KLALBVirtualDatagramSocket(controller, null);
	}

	@Override
	public DatagramSocket createSocket(String host, int port) throws IOException, UnknownHostException {
		// The one-argument constructor first binds to the wildcard on port 0, and only then does
		// the connect run.
		DatagramSocket dg = new KLALBVirtualDatagramSocket(controller);
		dg.connect(new InetSocketAddress(host, port));
		return dg;
	}

	@Override
	public DatagramSocket createSocket(InetAddress addr, int port) throws IOException {
		DatagramSocket dg = new KLALBVirtualDatagramSocket(controller);
		dg.connect(addr, port);
		return dg;
	}

	@Override
	public DatagramSocket createSocket(String host, int port, InetAddress localAddr, int localPort)
			throws IOException, UnknownHostException {
		// The local address and port are bound before connect; a null localAddr gives a wildcard
		// InetSocketAddress.
		DatagramSocket dg = new KLALBVirtualDatagramSocket(controller,new InetSocketAddress(localAddr, localPort));
		dg.connect(new InetSocketAddress(host, port));
		return dg;
	}

	@Override
	public DatagramSocket createSocket(InetAddress addr, int port, InetAddress localAddr, int localPort)
			throws IOException {
		DatagramSocket dg = new KLALBVirtualDatagramSocket(controller,new InetSocketAddress(localAddr, localPort));
		dg.connect(addr, port);
		return dg;
	}
}
