/*
 * Keeps the KLALBController it was constructed with, in a subclass of DatagramServerSocketFactory,
 * and exposes that controller through getController.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetAddress;

import org.zenrovel.cloud.network.DatagramServerSocket;
import org.zenrovel.cloud.network.DatagramServerSocketFactory;

public class KLALBVirtualDatagramServerSocketFactory extends DatagramServerSocketFactory {
	private KLALBController controller;

	public KLALBVirtualDatagramServerSocketFactory(KLALBController controller) {
		this.controller = controller;
	}

	public KLALBController getController() {
		return controller;
	}
	

	@Override
	public DatagramServerSocket createDatagramServerSocket(int port) throws IOException {

		return null;
	}

	@Override
	public DatagramServerSocket createDatagramServerSocket(int port, int backlog) throws IOException {

		return null;
	}

	@Override
	public DatagramServerSocket createDatagramServerSocket(int port, int backlog, InetAddress ifAddress)
			throws IOException {

		return null;
	}
}
