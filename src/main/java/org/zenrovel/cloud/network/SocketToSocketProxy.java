/*
 * Forwards each accepted connection on the listen address to a remote address, copying data
 * through a bridge made by a factory. open() runs once from the constructor and picks one
 * listener. A protocol-detecting socket listener is used when either per-protocol map has entries;
 * an NIO channel listener is used when both addresses support NIO and a channel factory exists;
 * otherwise a plain socket listener is used. Each connection handler connects outward from the
 * cbind host and port, calls the bridge's run, then closes both ends. close() and the
 * listen-address getters act on whichever listener was created.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;
import java.util.Map;

public class SocketToSocketProxy extends Proxy {
	private SocketListener sl;
	private SocketChannelListener scl;
	private DatagramSocketListener dsl;
	private MultipurposeSocketAddress listen;
	private MultipurposeSocketAddress cbind;
	private MultipurposeSocketAddress defaultConnect;
	private Map<String, MultipurposeSocketAddress> detectedConnect;
	private SocketBridgeFactory defaultFactory;
	private SocketChannelBridgeFactory defaultChannelFactory;
	private Map<String, SocketBridgeFactory> detectedFactory;
	/**
	 * Milliseconds (7,200,000 = two hours), read again by each runBridge call, so a change affects
	 * only later connections; the channel path never applies it.
	 */
	private int defaultSoTimeout = 7200_000;

	public int getDefaultSoTimeout() {
		return defaultSoTimeout;
	}

	public void setDefaultSoTimeout(int defaultSoTimeout) {
		this.defaultSoTimeout = defaultSoTimeout;
	}

	public SocketToSocketProxy(MultipurposeSocketAddress listen, MultipurposeSocketAddress connect)
			throws IOException {
		// An InetSocketAddress with port 0 is the wildcard address and an ephemeral port, so
		// outgoing connections pick any local port.
		this(listen, new MultipurposeSocketAddress(new InetSocketAddress(0)), connect);
	}

	public SocketToSocketProxy(String listenUrl, String connectUrl) throws IOException {
		this(new MultipurposeSocketAddress(listenUrl), new MultipurposeSocketAddress(connectUrl));
	}

	public SocketToSocketProxy(MultipurposeSocketAddress listen, MultipurposeSocketAddress cbind,
			MultipurposeSocketAddress defaultConnect, Map<String, MultipurposeSocketAddress> detectedConnect)
			throws IOException {
		// Detection can still be enabled here through a non-empty detectedConnect, even though no
		// per-protocol factories are given.
		this(listen, cbind, defaultConnect, detectedConnect, new DefaultSocketBridgeFactory(), null);
	}

	public SocketToSocketProxy(MultipurposeSocketAddress listen, MultipurposeSocketAddress cbind,
			MultipurposeSocketAddress defaultConnect, Map<String, MultipurposeSocketAddress> detectedConnect,
			SocketBridgeFactory defaultFactory, Map<String, SocketBridgeFactory> detectedFactory) throws IOException {
		this(listen, cbind, defaultConnect, detectedConnect, defaultFactory, detectedFactory,
				new DefaultSocketChannelBridgeFactory());
	}

	public SocketToSocketProxy(MultipurposeSocketAddress listen, MultipurposeSocketAddress cbind,
			MultipurposeSocketAddress defaultConnect, Map<String, MultipurposeSocketAddress> detectedConnect,
			SocketBridgeFactory defaultFactory, Map<String, SocketBridgeFactory> detectedFactory,
			SocketChannelBridgeFactory defaultChannelFactory) throws IOException {
		this.listen = listen;
		this.cbind = cbind;
		this.defaultConnect = defaultConnect;
		this.detectedConnect = detectedConnect;
		this.defaultFactory = defaultFactory;
		this.detectedFactory = detectedFactory;
		this.defaultChannelFactory = defaultChannelFactory;
		// Must stay after every field assignment, because open() and the handlers it installs read
		// these fields.
		open();
	}

	public SocketToSocketProxy(MultipurposeSocketAddress listen, MultipurposeSocketAddress cbind,
			MultipurposeSocketAddress defaultConnect) throws IOException {
		// With a null map and a null detectedFactory, detection is off, so open() chooses the NIO
		// or plain listener.
		this(listen, cbind, defaultConnect, null);
	}

	private void open() throws IOException {
		if (listen.isStream()) {
			// Empty maps count as absent, and detection wins over NIO whenever either map has an
			// entry.
			if ((detectedConnect != null && !detectedConnect.isEmpty())
					|| (detectedFactory != null && !detectedFactory.isEmpty())) {
				sl = new SocketListener(new ProtocolDetectorServerSocket(listen.listenServerSocket()));
			} else if (listen.supportNIO() && defaultConnect.supportNIO() && defaultChannelFactory != null) {
				scl = new SocketChannelListener(listen);
			} else {
				sl = new SocketListener(listen);
			}

			if (scl != null) {
				scl.setCon(channel -> {
					SocketChannel remoteChannel = null;
					try {
						// The host name is resolved on every connection, and the remote side is
						// reached from the cbind address.
						remoteChannel = defaultConnect.connectSocketChannel(InetAddress.getByName(cbind.getHost()),
								cbind.getPort());
						runChannelBridge(defaultChannelFactory, channel, remoteChannel);
					} catch (IOException e) {
						// Failures are printed and dropped, and the finally block still closes
						// both channels.
						e.printStackTrace();
					} finally {
						// remoteChannel stays null when the connect itself failed, so only the
						// accepted channel is closed.
						if (remoteChannel != null) {
							try {
								remoteChannel.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						try {
							channel.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				sl.setCon(s -> {
					Socket remoteSocket = null;
					try {

						// Only sockets wrapped by the detector carry a protocol stack; all others
						// take the default address and factory.
						if (s instanceof ProtocolDetectorSocket) {
							ProtocolStack protocolStack = ((ProtocolDetectorSocket) s).getProtocolStack();
							if (!protocolStack.isEmpty()) {
								// pop removes the top entry, and its name is the key for both
								// maps. For example, if the name is X and detectedConnect maps X
								// but detectedFactory does not, the proxy connects to the mapped
								// address and bridges with defaultFactory.
								String protocolName = protocolStack.pop().getName();
								MultipurposeSocketAddress protocolAddress = detectedConnect != null
										? detectedConnect.get(protocolName)
										: null;
								if (protocolAddress != null) {
									remoteSocket = protocolAddress
											.connectSocket(InetAddress.getByName(cbind.getHost()), cbind.getPort());
								} else {
									remoteSocket = defaultConnect.connectSocket(InetAddress.getByName(cbind.getHost()),
											cbind.getPort());
								}
								SocketBridgeFactory bridgeFactory = detectedFactory != null
										? detectedFactory.get(protocolName)
										: null;
								if (bridgeFactory != null) {
									runBridge(bridgeFactory, s, remoteSocket);
								} else {
									runBridge(defaultFactory, s, remoteSocket);
								}
							} else {
								// No protocol was recorded, so the connection falls back to the
								// default route.
								remoteSocket = defaultConnect.connectSocket(InetAddress.getByName(cbind.getHost()),
										cbind.getPort());
								runBridge(defaultFactory, s, remoteSocket);
							}
						} else {
							remoteSocket = defaultConnect.connectSocket(InetAddress.getByName(cbind.getHost()),
									cbind.getPort());
							runBridge(defaultFactory, s, remoteSocket);
						}

					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Both sockets are closed once runBridge returns or throws, so the bridge
						// must not outlive this call.
						if (remoteSocket != null) {
							try {
								remoteSocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						try {
							s.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} else {
			dsl = new DatagramSocketListener(listen);
			dsl.setCon(s -> {

			});
		}

	}

	/**
	 * Both sockets get the same read timeout and Nagle disabled before the factory builds the
	 * bridge; subclasses can override this to change per-connection setup.
	 */
	protected void runBridge(SocketBridgeFactory bridgeFactory, Socket sk, Socket sox) throws IOException {
		sk.setSoTimeout(defaultSoTimeout);
		sox.setSoTimeout(defaultSoTimeout);
		sk.setTcpNoDelay(true);
		sox.setTcpNoDelay(true);
		SocketBridge bridge = bridgeFactory.createBridge(sk, sox);
		bridge.run();
	}

	/**
	 * Unlike runBridge, only TCP_NODELAY is set here; channels get no read timeout.
	 */
	protected void runChannelBridge(SocketChannelBridgeFactory bridgeFactory, SocketChannel sk, SocketChannel sox)
			throws IOException {

		sk.setOption(StandardSocketOptions.TCP_NODELAY, true);
		sox.setOption(StandardSocketOptions.TCP_NODELAY, true);

		SocketChannelBridge bridge = bridgeFactory.createBridge(sk, sox);
		bridge.run();
	}

	public MultipurposeSocketAddress getListen() {
		return listen;
	}

	public MultipurposeSocketAddress getCbind() {
		return cbind;
	}

	public MultipurposeSocketAddress getDefaultConnect() {
		return defaultConnect;
	}

	public Map<String, MultipurposeSocketAddress> getDetectedConnect() {
		return detectedConnect;
	}

	public SocketBridgeFactory getDefaultFactory() {
		return defaultFactory;
	}

	public Map<String, SocketBridgeFactory> getDetectedFactory() {
		return detectedFactory;
	}

	public SocketChannelBridgeFactory getDefaultChannelFactory() {
		return defaultChannelFactory;
	}

	@Override
	public void close() throws IOException {
		if (dsl != null) {
			dsl.close();
		}
		if (sl != null) {
			sl.close();
		}
		if (scl != null) {
			scl.close();
		}
	}

	public InetAddress getListenAddress() {
		if (sl != null) {
			return sl.getServerSocket().getInetAddress();
		} else if (scl != null) {
			try {
				// The local address of a ServerSocketChannel is an InetSocketAddress here; the
				// method returns null if the query fails.
				return ((InetSocketAddress) scl.getServerSocketChannel().getLocalAddress()).getAddress();
			} catch (IOException e) {
				return null;
			}
		} else {
			// This is reached only in datagram mode, when neither stream listener was created.
			return dsl.getDatagramServerSocket().getLocalAddress();
		}
	}

	public int getListenPort() {
		if (sl != null) {
			return sl.getServerSocket().getLocalPort();
		} else if (scl != null) {
			try {
				return ((InetSocketAddress) scl.getServerSocketChannel().getLocalAddress()).getPort();
			} catch (IOException e) {
				// -1 signals that the channel's local address could not be read.
				return -1;
			}
		} else {
			return dsl.getDatagramServerSocket().getLocalPort();
		}
	}
}
