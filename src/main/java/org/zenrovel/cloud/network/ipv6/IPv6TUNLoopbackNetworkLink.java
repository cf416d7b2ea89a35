/*
 * Connects the IPv6 link layer to an operating-system TUN device. The constructor creates the
 * device, sets its address, DNS and MTU, opens one session channel and starts two threads that
 * share it. The reader thread parses each IPv6 frame, may have the SRv6 router add a hop-by-hop
 * header to TCP packets, and passes a lazy supplier to the base class's receive consumer.
 * sendPacket serializes packets into buffers on sendQueue, and the writer thread drains that queue
 * into the channel, parking up to 1 ms when it is empty; each enqueue unparks it. Both threads
 * keep looping until close sets tun to null.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.monitor.SpeedAndTrafficMonitorDataImpl;
import org.zenrovel.cloud.network.srv6.DetNetSRv6TLV;
import org.zenrovel.cloud.network.srv6.IPv6SegmentRoutingTLV;
import org.zenrovel.cloud.network.srv6.SRv6Router;
import org.zenrovel.cloud.network.tcp.TCPPacket;
import org.zenrovel.cloud.network.tun.InetAddressRow;
import org.zenrovel.cloud.network.tun.TUNChannel;
import org.zenrovel.cloud.network.tun.TUNNetworkDevice;
import org.zenrovel.concurrent.SpinLock;
import org.zenrovel.io.KNEChannels;

public class IPv6TUNLoopbackNetworkLink extends AbstractIPv6NetworkLink
		implements IPv6NetworkLink, Closeable, AutoCloseable {

	/**
	 * Volatile because both worker threads test it as their loop condition; after close() nulls
	 * it, each thread exits once its current iteration ends.
	 */
	private volatile TUNNetworkDevice tun;
	private IPv6AddressGroup hostAddress;
	private Thread tr;
	/**
	 * Held around each channel.write so that writes to the shared TUN channel do not overlap.
	 */
	private Lock slok = new SpinLock();

	public IPv6TUNLoopbackNetworkLink(String name, IPv6AddressGroup hostAddress, int mtu, List<InetAddress> dns) throws IOException {
		if (tun != null) {
			throw new IllegalStateException("already open!");
		}
		try {
			tun = TUNNetworkDevice.createDevice(name, "KLALB Decentralized SRv6 Network");
			this.hostAddress = hostAddress;
			if (hostAddress != null) {
				List<InetAddressRow> rows = new ArrayList<>();
				rows.add(new InetAddressRow(hostAddress.getAddress().toInet6Address(), hostAddress.getPrefixLength()));
				tun.setIPAddress(rows);
			}
			if (dns != null) {
				tun.setDNSAddress(dns);
			}
			// A failure to set the MTU is printed and ignored, so construction continues with
			// whatever MTU the device already has.
			try {
				tun.setMTU(mtu);
			} catch (IOException e) {
				e.printStackTrace();
			}
			TUNChannel channel = tun.openSession();
			// reads IPv6 packets from the TUN device and hands them to the receive consumer
			Thread tb = new Thread(() -> {
				do {
					// Each frame gets a new 65535-byte native buffer, so a packet handed to the
					// consumer never shares a buffer with the next read.
					ByteBuffer tmp = NetworkPacket.bufferAllocator.allocateNative(65535);
					try {
						channel.read(tmp);
						tmp.flip();
						// Checks the version nibble of the first byte so that non-IPv6 frames are
						// skipped; in a do-while, continue still goes through the tun != null
						// check.
						if (IPv6Packet.getIPVersion(tmp.get(0)) != 6) {
							continue;
						}
						try {
							IPv6Packet ipp = new IPv6Packet();
							ipp.readFromChannel(KNEChannels.newReadableChannel(tmp), mtu);
							BiConsumer<IPv6NetworkLink, Supplier<IPv6Packet>> con = super.getReceiveConsumer();
							if (con != null) {
								// Only TCP payloads get the router's hop-by-hop header, and only
								// when an SRv6 router is configured.
								if (ipp.getPayload().getProtocolNumber() == TCPPacket.TCP_PROTOCOL_NUMBER) {
									SRv6Router router = getSrv6Router();
									if (router != null) {
										router.insertHopByHopHeader(ipp);
									}
								}
								// The upload monitor records the packet only when the consumer
								// calls get() and the packet has an ID; each call records it
								// again.
								con.accept(this, () -> {
									UUID pid = ipp.getPacketID();
									if (pid != null) {
										monitor.getUploadBandwidth().recordPacket(pid, 1, (int) ipp.getTotalLength());
									}
									return ipp;
								});
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} while (tun != null);
			});
			tb.setPriority(9);
			tb.start();
			
			// drains the send queue into the TUN device, parking briefly when it is empty
			tr = new Thread(() -> {
				do {
					ByteBuffer tmp = sendQueue.poll();
					if (tmp != null) {
						slok.lock();
						try {
							channel.write(tmp);
						} catch (IOException e1) {
							e1.printStackTrace();
						}finally {
							slok.unlock();
						}
					}else {
						// The 1 ms park sets an upper bound on the delay if an unpark is missed;
						// sendPacket0 normally wakes the thread earlier.
						LockSupport.parkNanos(1000000);
					}
				} while (tun != null);
			});
			tr.setPriority(9);
			tr.start();
			
		} catch (UnsatisfiedLinkError e) {
			throw new IOException(e);
		}
		// Reports the online state only after both threads are running.
		this.onOnlineStateUpdate();
	}

	private LinkedBlockingQueue<ByteBuffer> sendQueue = new LinkedBlockingQueue<>();
	private SpeedAndTrafficMonitorDataImpl monitor;

	@Override
	public void sendPacket(IPv6Packet pack, IPv6Address next) throws IOException {
		// Once the link is closed, packets are silently dropped.
		if (tun != null) {
			try {
				// Finds the first OAM TLV in the hop-by-hop header and the first DetNet TLV in the
				// segment routing header; either one stays null if its header or TLV is absent.
				IPv6Packet.IPv6HopByHopHeader hbh = pack.getHopByHopHeader();
				KLALBOAMHopByHopTLV oamtlv = null;
				if (hbh != null) {
					List<IPv6HopByHopTLV> ll = hbh.getTlvs();
					for (int i = 0; i < ll.size(); i++) {
						IPv6HopByHopTLV tlv = ll.get(i);
						if (tlv instanceof KLALBOAMHopByHopTLV) {
							oamtlv = (KLALBOAMHopByHopTLV) tlv;
							break;
						}
					}
				}
				IPv6Packet.IPv6SegmentRoutingHeader srh = pack.getSegmentRoutingHeader();
				DetNetSRv6TLV seqs = null;
				if (srh != null) {
					List<IPv6SegmentRoutingTLV> l = srh.getTlvs();
					for (int i = 0; i < l.size(); i++) {
						IPv6SegmentRoutingTLV tlv = l.get(i);
						if (tlv instanceof DetNetSRv6TLV) {
							seqs = (DetNetSRv6TLV) tlv;
							break;
						}
					}
				}
				sendPacket0(pack,oamtlv,seqs);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendPacket0(IPv6Packet pack, KLALBOAMHopByHopTLV oamtlv, DetNetSRv6TLV detNet) throws IOException {
		// writeToChannel fills the heap buffer, and flip() then sets the limit to the bytes
		// written, so the writer thread sends exactly one serialized packet.
		ByteBuffer tmp = NetworkPacket.bufferAllocator.allocate(65535);
		pack.writeToChannel(KNEChannels.newWritableChannel(tmp));
		UUID pid = pack.getPacketID();
		if (pid != null) {
			// setMonitor must be called before any packet with an ID is sent or received, because
			// monitor is used here without a null check.
			monitor.getUploadBandwidth().recordPacket(pid, 1, (int) pack.getTotalLength());
		}
		tmp.flip();
		sendQueue.add(tmp);
		LockSupport.unpark(tr);
	}

	@Override
	public boolean isLoopBack() {
		return true;
	}

	@Override
	public List<Neighbor> getNeighborsInfo() {
		return new ArrayList<>();
	}

	@Override
	public String getName() {
		return "tunLoopBack";
	}

	@Override
	public boolean isUp() {
		return tun != null && tun.isOpen();
	}

	@Override
	public void close() throws IOException {
		if (tun != null) {
			tun.close();
			tun = null;
		}
		this.onOnlineStateUpdate();
	}

	public void setMonitor(SpeedAndTrafficMonitorDataImpl monitor) {
		this.monitor = monitor;
	}

	public SpeedAndTrafficMonitorDataImpl getMonitor() {
		return monitor;
	}

	@Override
	public List<IPv6AddressGroup> getAddressGroups() {
		if (hostAddress == null) {
			return List.of();
		}
		return List.of(hostAddress);
	}

	@Override
	public List<RouteItem> getRouteItems() {
		List<RouteItem> rlist = new ArrayList<>();
		for (IPv6AddressGroup grp : this.getAddressGroups()) {
			rlist.add(new RouteItem(new IPv6AddressGroup(grp.getAddress(), 128), grp.getAddress(), this, "Direct", 0, 1,
					null, "D", true));
		}
		Iterator<Neighbor> iteratorx = this.getNeighborsInfo().iterator();
		while (iteratorx.hasNext()) {
			Neighbor addresses = iteratorx.next();
			RouteItem ri = new RouteItem(new IPv6AddressGroup(addresses.getAddress().getAddress(), 128),
					addresses.getAddress().getAddress(), this, "Direct", 0, 128, null, "D", false);
			rlist.add(ri);
			RouteItem ris = new RouteItem(addresses.getLocator(), addresses.getLocator().getAddress(), this,
					"KLALB SRv6", 13, 128, null, "D", false);
			rlist.add(ris);
		}
		return rlist;
	}
}
