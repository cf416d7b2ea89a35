/*
 * Announces this node's endpoints to an IP multicast group and reports endpoints that other hosts
 * announce on the same group. The constructor binds the socket and joins the group on the given
 * interface. start() then runs two threads over that one socket. A sender multicasts one datagram
 * per distinct type and port in msas every timeInterval milliseconds, and a receiver decodes each
 * datagram and hands the sender's endpoint to the current callback. When either loop ends it calls
 * close(), which closes the shared socket and stops the other thread.
 */
package org.zenrovel.cloud.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public class IPMulticastDiscovery implements Closeable,AutoCloseable {
	private static final boolean debug = false;
	private MulticastSocket soc;
	private NetworkInterface ninterface;
	/**
	 * Set by close() and polled by both loop threads, so it is volatile.
	 */
	private volatile boolean closed;
	private InetSocketAddress group;
	private InetSocketAddress bind;
	private int type;
	private List<MultipurposeSocketAddress> msas;
	private UUID selfUUID;
	/**
	 * May be replaced while the receiver runs, and it is checked for null before each delivery.
	 */
	private volatile Consumer<MultipurposeSocketAddress> con;

	private long timeInterval;

	public long getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(long timeInterval) {
		this.timeInterval = timeInterval;
	}

	public NetworkInterface getNinterface() {
		return ninterface;
	}

	public InetSocketAddress getGroup() {
		return group;
	}

	public InetSocketAddress getBind() {
		return bind;
	}

	public Consumer<MultipurposeSocketAddress> getCon() {
		return con;
	}

	public void setCon(Consumer<MultipurposeSocketAddress> con) {
		this.con = con;
	}

	public IPMulticastDiscovery(InetSocketAddress bind, InetSocketAddress group, NetworkInterface ninterface,
	        List<MultipurposeSocketAddress> msas, UUID node, long timeInterval) throws IOException {
		this.closed = false;
		this.soc = new MulticastSocket(bind);
		this.soc.joinGroup(group, ninterface);
		this.bind = bind;
		this.group = group;
		this.ninterface = ninterface;
		this.msas = msas;
		this.selfUUID = node;
		this.timeInterval = timeInterval;
	}

	public void start() {
		ThreadTool.makeVDaemonThreadIfSupport("线路通知线程", () -> {
			try {
				while (!closed) {
					HashSet<MultipurposeSocketAddress> s = new HashSet<>();
					// The list is locked for the whole round, so code that changes msas must
					// synchronize on the same list to avoid racing this iteration.
					synchronized (msas) {
						for (MultipurposeSocketAddress multipurposeSocketAddress : msas) {
							// Keying on a fixed wildcard host means entries with equal type and
							// port, as MultipurposeSocketAddress equality judges them, are
							// announced once per round.
							MultipurposeSocketAddress mpsa = new MultipurposeSocketAddress(
							        multipurposeSocketAddress.getType(), "::0", multipurposeSocketAddress.getPort());
							try {
								if (s.add(mpsa)) {
									// skip addresses that belong to this interface itself
									boolean bf = true;
									for (java.util.Enumeration<InetAddress> ei = ninterface.getInetAddresses(); ei
									        .hasMoreElements();) {
										InetAddress inetAddress = ei.nextElement();
										if (inetAddress.equals(multipurposeSocketAddress.getInetAddress())) {
											bf = false;
											break;
										}
									}
									if (bf) {
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										DataOutputStream dops = new DataOutputStream(baos);
										// Payload is a big-endian int port, a modified-UTF type
										// and the UUID as two longs; port 8080 with type "tcp"
										// gives 4 + 2 + 3 + 16 = 25 bytes.
										dops.writeInt(multipurposeSocketAddress.getPort());
										dops.writeUTF(multipurposeSocketAddress.getType());
										dops.writeLong(selfUUID.getMostSignificantBits());
										dops.writeLong(selfUUID.getLeastSignificantBits());
										dops.close();
										byte[] b = baos.toByteArray();
										DatagramPacket dp = new DatagramPacket(b, b.length, group);
										soc.send(dp);
									}
								}
							} catch (NoRouteToHostException | UnknownHostException e) {
							}
						}
					}
					Thread.sleep(timeInterval);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				try {
					// Any other I/O error or an interrupt ends the sender, and closing here also
					// makes the receiver's blocked receive fail.
					this.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		ThreadTool.makeVDaemonThreadIfSupport("线路发现线程", () -> {
			try {
				while (!closed) {
					try {
						// 65535 bytes is the largest UDP datagram, so the buffer never truncates
						// an announcement.
						byte[] b = new byte[(1 << 16) - 1];
						DatagramPacket dp = new DatagramPacket(b, b.length);
						soc.receive(dp);
						// Only the received length is parsed; a short datagram raises EOFException
						// and is skipped by the inner catch.
						ByteArrayInputStream bis = new ByteArrayInputStream(b, 0, dp.getLength());
						DataInputStream dis = new DataInputStream(bis);
						int port = dis.readInt();
						String type = dis.readUTF();
						long h = dis.readLong();
						long l = dis.readLong();
						new UUID(h, l);
						dis.close();
						MultipurposeSocketAddress mpsa = new MultipurposeSocketAddress(type,
						        dp.getAddress().getHostAddress(), port);
						InetAddress mpsai = mpsa.getInetAddress();
						// ignore announcements sent from this interface itself
						boolean bf = true;
						for (java.util.Enumeration<InetAddress> ei = ninterface.getInetAddresses(); ei
						        .hasMoreElements();) {
							InetAddress inetAddress = ei.nextElement();
							if (inetAddress.equals(mpsai)) {
								bf = false;
								break;
							}
						}
						if (bf) {
							if (con != null)
								con.accept(mpsa);
						}
					} catch (UnknownHostException | EOFException | UTFDataFormatException e) {
					}
				}
			} catch (SocketException e) {
				// A SocketException once close() has set the flag is the normal end of the blocked
				// receive, so it is not printed.
				if (isClosed()) {

				} else {
					e.printStackTrace();
				}
			} catch (IOException e) {
				System.out.println(bind + " " + group + " " + ninterface);
				e.printStackTrace();
			} finally {
				try {
					this.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void close() throws IOException {
		// Closing the socket unblocks the receiver; the flag then stops both loops at their next
		// check.
		soc.close();
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
