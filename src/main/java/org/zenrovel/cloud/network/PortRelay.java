/*
 * Listens on every interface at the given port through a server socket that detects each
 * connection's protocol. start installs a handler that picks the target from services by the name
 * of the protocol on top of the detected stack. It then connects to that target, bridges the two
 * sockets, and closes both when the bridge ends.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PortRelay {

	private int port;
	private SocketListener ssc;
	private HostPortMap services;

	public PortRelay(int port, HostPortMap services) throws IOException {
		super();
		this.services = services;
		this.port = port;
		// The socket type is registered under the same name that the listening address below
		// refers to, so registration must come first.
		MultipurposeSocketAddress.getSocketTypeRegister().put("ProtocolDetectorServerSocket",
				new SocketType(null, new ProtocolDetectorServerSocketFactory()));
		ssc = new SocketListener(new MultipurposeSocketAddress("ProtocolDetectorServerSocket", "0.0.0.0", port));
	}

	public void start() throws IOException {
		ssc.setCon(s -> {
			Socket sl = null;
			ProtocolDetectorSocket pds = (ProtocolDetectorSocket) s;
			String nx = null;
			// No detected protocol falls back to the DEFAULT entry.
			if (pds.getProtocolStack().isEmpty()) {
				nx = "DEFAULT";
			} else {
				// pop returns the last protocol pushed, which is the highest layer the detector
				// recognized.
				nx = pds.getProtocolStack().pop().getName();
			}
			// Names without an entry use DEFAULT, so services needs a DEFAULT entry, or hp is null
			// here.
			MultipurposeSocketAddress hp = services.getOrDefault(nx, services.get("DEFAULT"));
			InetSocketAddress sa = (InetSocketAddress) s.getRemoteSocketAddress();
			System.out.println(sa.getAddress().getHostAddress() + ":" + port + "-" + "(" + nx + ")" + "->"
					+ hp.getHost() + ":" + hp.getPort());
			try {
				sl = hp.connectSocket();
				// 2 × 60 × 60 × 1000 = 7,200,000 ms, so a read on either side waits at most two
				// hours.
				s.setSoTimeout(2 * 60 * 60 * 1000);
				sl.setSoTimeout(2 * 60 * 60 * 1000);
				new SocketBridge(s, sl).run();

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Both sockets are closed whether the bridge ended normally or with an exception.
				try {
					if (sl != null) {
						sl.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					pds.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("已打开端口：" + port);
	}

}
