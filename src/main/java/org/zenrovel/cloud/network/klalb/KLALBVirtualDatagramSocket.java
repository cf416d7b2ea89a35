/*
 * Datagram socket whose implementation comes from the controller's
 * createVirtualDatagramSocketImpl. Its constructors follow java.net.DatagramSocket conventions:
 * with no address it binds to the wildcard on port 0, and a null SocketAddress leaves it unbound.
 */
package org.zenrovel.cloud.network.klalb;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import org.zenrovel.cloud.network.VirtualDatagramSocket;

public class KLALBVirtualDatagramSocket extends VirtualDatagramSocket {
	private KLALBController controller;

	public KLALBVirtualDatagramSocket(KLALBController controller) throws SocketException {
		this(controller, new InetSocketAddress(0));
	}

	public KLALBVirtualDatagramSocket(KLALBController controller, SocketAddress bindaddr) throws SocketException {
		super(controller.createVirtualDatagramSocketImpl());
		this.controller = controller;
		if (bindaddr != null) {
			bind(bindaddr);
		}
	}

	public KLALBVirtualDatagramSocket(KLALBController controller, int port) throws SocketException {
		this(controller, port, null);
	}

	public KLALBVirtualDatagramSocket(KLALBController controller, int port, InetAddress laddr) throws SocketException {
		// Passing null makes the delegated constructor skip binding, so the socket is bound
		// exactly once below. Example: port 5000 with laddr null binds to the wildcard on 5000.
		this(controller, (SocketAddress) null);
		if (laddr == null) {
			bind(new InetSocketAddress(port));
		} else {
			bind(new InetSocketAddress(laddr, port));
		}
	}

}
