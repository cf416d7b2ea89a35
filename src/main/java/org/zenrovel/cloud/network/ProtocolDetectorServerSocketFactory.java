/*
 * Server-socket factory that wraps every socket made by DefaultServerSocketFactory in a
 * ProtocolDetectorServerSocket. All of them share this factory's detector, and each overload
 * passes its arguments to the parent.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class ProtocolDetectorServerSocketFactory extends DefaultServerSocketFactory {

	private ProtocolDetector pd;

	public ProtocolDetectorServerSocketFactory() {
		super();
		// Default order is KLALB, RDP, HTTP, HTTPS, SSH. Order matters because detection takes the
		// first match.
		this.pd = ProtocolDetector.getNewDefaultDetector();
	}

	public ProtocolDetectorServerSocketFactory(ProtocolDetector pd) {
		super();
		this.pd = pd;
	}

	@Override
	public ServerSocket createServerSocket() throws IOException {
		return new ProtocolDetectorServerSocket((super.createServerSocket()), pd);
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ProtocolDetectorServerSocket((super.createServerSocket(port)), pd);
	}

	public ProtocolDetector getPd() {
		return pd;
	}

	/**
	 * The detector is handed over when a socket is created, so a change here affects only sockets
	 * created afterwards.
	 */
	public void setPd(ProtocolDetector pd) {
		this.pd = pd;
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return new ProtocolDetectorServerSocket(super.createServerSocket(port, backlog), pd);
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
		return new ProtocolDetectorServerSocket((super.createServerSocket(port, backlog, ifAddress)), pd);
	}

}
