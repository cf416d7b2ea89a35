/*
 * Starts two KLALBProxySystem nodes in one JVM from JSON built by node, listens and bridge, with a
 * loopback echo service behind A. A listens on TCP and UDP. B listens on nothing and gets both of
 * A's recorded listen addresses to dial, and its SocketBridge forwards a free loopback port to A's
 * virtual port 7000, which A's bridge passes to the echo service. Tests poll through await and
 * reaches for SRv6 routes, then check adding and removing links, a Kperf run over the overlay, and
 * bytes through both bridges. The nodes are shared by all tests and closed once at the end.
 */
package org.zenrovel.cloud.network.klalb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.Proxy;
import org.zenrovel.cloud.network.SocketChannelListener;
import org.zenrovel.cloud.network.SocketToSocketProxy;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.RouteItem;
import org.zenrovel.cloud.network.monitor.SpeedAndTrafficAndDelayMonitorDataImpl;
import org.zenrovel.cloud.network.perf.Kperf;
import org.zenrovel.cloud.network.perf.KperfReports;

/**
 * Two nodes on loopback, built from config JSON the way KLALBMain builds them: A listens on TCP and
 * UDP and serves a bridge to a local echo service; B dials A's two addresses and bridges a local
 * TCP port to A's virtual port.
 */
@Timeout(60)
class KLALBNodesTest {

	/**
	 * These are shared by every test, built once in start and closed in stop.
	 */
	static ServerSocket echo;
	static KLALBProxySystem a, b;

	/**
	 * Builds a KLALBController item, with line table queries and broadcasts denied and TUNName
	 * null, followed by an optional bridge item. listen must be empty or end with a comma, and
	 * bridge must be empty or start with one, since both are pasted in between keys.
	 */
	static String node(String addr, String name, String listen, String connect, String bridge) {
		return "[{\"type\":\"KLALBController\",\"nogui\":true,\"VirtualAddress\":\"" + addr
				+ "\",\"VirtualASN\":1,\"VirtualSocketName\":\"" + name + "\"," + listen
				+ "\"ConnectLineTable\":[" + connect + "],\"ntpServerTable\":[],\"denyLineTableQuery\":true,"
				+ "\"denyLineTableBroadcast\":true,\"TUNName\":null}" + bridge + "]";
	}

	/** UDP port 0 would be recorded as 0 (the listener keeps the configured endpoint), so a free one is picked. */
	static String listens() throws java.io.IOException {
		try (java.net.DatagramSocket ds = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
			return "\"TCPListen\":\"127.0.0.1:0\",\"UDPListen\":\"{UDP}127.0.0.1:" + ds.getLocalPort() + "\",";
		}
	}

	/**
	 * The leading comma lets the item follow the controller item in node; DEFAULT sends every
	 * connection on listen to connect.
	 */
	static String bridge(String listen, String connect) {
		return ",{\"type\":\"SocketBridge\",\"Listen\":\"" + listen
				+ "\",\"Bridge\":{\"DEFAULT\":\"SocketBridge\"},\"Connect\":{\"DEFAULT\":\"" + connect + "\"}}";
	}

	@BeforeAll
	static void start() throws Exception {
		// Accepts until echo is closed and echoes each connection on its own virtual thread;
		// accept errors are ignored, so the loop ends only once echo is closed.
		echo = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread.ofVirtual().start(() -> {
			while (!echo.isClosed())
				try {
					Socket s = echo.accept();
					Thread.ofVirtual().start(() -> {
						try (s) {
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (Exception e) {
						}
					});
				} catch (Exception e) {
				}
		});
		// A bridges its virtual port 7000, on any virtual address, to the echo service.
		a = new KLALBProxySystem(node("2486:1::a1", "KLALB_T_A", listens(), "",
				bridge("{KLALB_T_A}[::]:7000", "127.0.0.1:" + echo.getLocalPort())));
		// Index 0 is used as the TCP address, here and in linksAddAndRemoveChangeTheLinks.
		List<MultipurposeSocketAddress> al = a.getKlalbController().getListenSocketAddress();
		assertEquals(2, al.size(), "TCP and UDP listens are both recorded: " + al);
		// B's bridge takes a free loopback port and connects through its KLALB_T_B virtual socket
		// to A's address at port 7000.
		b = new KLALBProxySystem(node("2486:1::b1", "KLALB_T_B", "", "\"" + al.get(0) + "\",\"" + al.get(1) + "\"",
				bridge("127.0.0.1:0", "{KLALB_T_B}[2486:1::a1]:7000")));
	}

	@AfterAll
	static void stop() throws Exception {
		// B is closed before A; a node whose construction failed is null and is skipped.
		for (KLALBProxySystem n : new KLALBProxySystem[] { b, a }) {
			if (n == null)
				continue;
			for (Proxy p : n.getProxys())
				p.close();
			// Only remote links are closed; other entries in the line list are left as they are.
			for (IPv6NetworkLink l : n.getKlalbController().getLines())
				if (l instanceof KLALBRemoteLink)
					((KLALBRemoteLink) l).close();
		}
		echo.close();
	}

	static void await(String what, BooleanSupplier c) throws InterruptedException {
		// Polls every 50 ms for up to 20 s (20_000_000_000 ns) and fails with the description of
		// what was awaited.
		for (long end = System.nanoTime() + 20_000_000_000L; !c.getAsBoolean();) {
			assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** A KLALB SRv6 route to the peer's locator through an up link whose name has (or lacks) {UDP}. */
	static boolean reaches(KLALBProxySystem from, KLALBProxySystem to, boolean udp) {
		// The peer's locator is the address of its self entry, and a route counts only if its
		// destination address equals it.
		IPv6Address loc = to.getKlalbController().getSelf().getAddress();
		// Comparing contains("{UDP}") with udp picks links by transport, since TCP link names lack
		// {UDP}.
		for (RouteItem r : from.getKlalbController().getIpv6Router().getCurrentRouteTabel())
			if (r.getDestination().getAddress().equals(loc) && "KLALB SRv6".equals(r.getProto())
					&& r.getDestlink().isUp() && r.getDestlink().getName().contains("{UDP}") == udp)
				return true;
		return false;
	}

	@Test
	void nodesLinkOverTcpAndUdpAndReachEachOthersLocator() throws Exception {
		// A dials nothing, so its routes to B must go over the links that B opened, on both
		// transports.
		await("B→A over TCP", () -> reaches(b, a, false));
		await("B→A over UDP", () -> reaches(b, a, true));
		await("A→B over TCP", () -> reaches(a, b, false));
		await("A→B over UDP", () -> reaches(a, b, true));
	}

	@Test
	void linksAddAndRemoveChangeTheLinks() throws Exception {
		// C only listens: it dials nothing and has no bridge.
		KLALBProxySystem c = new KLALBProxySystem(node("2486:1::c1", "KLALB_T_C", listens(), "", ""));
		KLALBController bc = b.getKlalbController();
		MultipurposeSocketAddress ctcp = c.getKlalbController().getListenSocketAddress().get(0);
		List<KLALBRemoteLink> added = bc.addRemoteLines(ctcp);
		assertFalse(added.isEmpty());
		// Adding the same address again must return an empty list.
		assertTrue(bc.addRemoteLines(ctcp).isEmpty(), "link already exist!");
		await("B reaches C", () -> reaches(b, c, false));

		// Removing returns the links it closed, as many as were added; leaving B's line list and
		// losing the route may come later, so both are awaited.
		List<KLALBRemoteLink> removed = bc.removeRemoteLines(ctcp);
		assertEquals(added.size(), removed.size());
		assertTrue(removed.stream().allMatch(KLALBRemoteLink::isClosed));
		await("link to C dropped", () -> bc.getLines().stream().noneMatch(removed::contains));
		// A second remove finds nothing to close.
		assertTrue(bc.removeRemoteLines(ctcp).isEmpty(), "No matched link has been found.");
		await("route to C gone", () -> !reaches(b, c, false));
	}

	@Test
	void kperfRunAcrossTheOverlayReportsDelayFigures() throws Exception {
		// A Kperf server on A's virtual port 4564 wraps each accepted virtual channel as a packet
		// link and serves it with its own Kperf.
		ServerSocketChannel kpsvr = KLALBVirtualServerSocketChannel.open(a.getKlalbController());
		kpsvr.bind(new InetSocketAddress("::0", 4564));
		SocketChannelListener stlr = new SocketChannelListener(kpsvr);
		stlr.setCon(scl -> {
			try {
				new Kperf(new StreamChannelKLALBPacketLink(scl, false)).startPerfing();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		await("B→A up", () -> reaches(b, a, false));
		// The AtomicReference hands the latest monitor from the updateDial callback to the polling
		// await below.
		AtomicReference<SpeedAndTrafficAndDelayMonitorDataImpl> mon = new AtomicReference<>();
		// The client dials A's virtual address through B's virtual socket KLALB_T_B.
		Kperf kp = new Kperf(new MultipurposeSocketAddress("{KLALB_T_B}[2486:1::a1]:4564"));
		// Only updateDial is used; the other reports are ignored.
		kp.setReports(new KperfReports() {
			public void testProcess(double process) {
			}

			public void testFinish() {
			}

			public void updateDial(SpeedAndTrafficAndDelayMonitorDataImpl monitor) {
				mon.set(monitor);
			}

			public void uploadSpeedFinish(long speed) {
			}

			public void downloadSpeedFinish(long speed) {
			}

			public void uploadPPSFinish(long pps) {
			}

			public void downloadPPSFinish(long pps) {
			}

			public void uploadDelayFinish(long delay) {
			}

			public void downloadDelayFinish(long delay) {
			}
		});
		// The full run takes about 125 s; this checks that it starts and measures, then stops it.
		kp.startPerfing();
		try {
			// All four figures must be positive, so speed and delay have been measured in both
			// directions.
			await("Kperf delay figures", () -> mon.get() != null && mon.get().getOutDelay() > 0
					&& mon.get().getInDelay() > 0 && mon.get().getOutSpeed() > 0 && mon.get().getInSpeed() > 0);
		} finally {
			// Closing the client and the listener in finally stops the long run whether or not the
			// figures arrived.
			kp.close();
			stlr.close();
		}
	}

	@Test
	void socketBridgeCarriesBytesBothWaysAcrossTheOverlay() throws Exception {
		// Either transport is enough for the bridge.
		await("B→A up", () -> reaches(b, a, false) || reaches(b, a, true));
		int port = ((SocketToSocketProxy) b.getProxys().iterator().next()).getListenPort();
		// 100 000 seeded random bytes travel through B's bridge, the overlay, A's bridge and the
		// echo service and back, so the reply must equal them.
		byte[] msg = new byte[100_000];
		new java.util.Random(1).nextBytes(msg);
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(15_000);
			OutputStream out = s.getOutputStream();
			// Writing on another thread lets the reads below drain the echo meanwhile; with both
			// on one thread, full buffers along the path could block the write.
			Thread.ofVirtual().start(() -> {
				try {
					out.write(msg);
					out.flush();
				} catch (Exception e) {
				}
			});
			InputStream in = s.getInputStream();
			// readNBytes waits for every byte, and the 15 s read timeout ends a stalled transfer.
			assertArrayEquals(msg, in.readNBytes(msg.length));
		}
	}
}
