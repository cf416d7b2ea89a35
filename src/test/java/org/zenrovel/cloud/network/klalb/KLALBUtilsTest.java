/*
 * Tests the KLALB helpers: unit-suffixed number formatting, IPv6 text compression, UUID-to-address
 * mapping and random node addresses. It then opens real loopback links. A TCP listener on an
 * ephemeral port accepts in a background future while the client link connects, and PING packets
 * travel both ways over it. A UDP pair does the same with a split-datagram link. The last test
 * binds a datagram server socket to port 0 and compares the port it reports with the port of the
 * socket it accepts.
 */
package org.zenrovel.cloud.network.klalb;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.zenrovel.cloud.network.DatagramServerSocket;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ipv6.IPv6Address;

class KLALBUtilsTest {

	@Test
	void formatsBytesRatesAndDelays() {
		assertEquals("512B", KLALBUtils.convertIBUint(512));
		// 1572864 is 1.5 times 1048576, so binary units give 1.50MiB with two decimals, while 512
		// stays below 1024 and keeps a bare B.
		assertEquals("1.50MiB", KLALBUtils.convertIBUint(1572864));
		assertEquals("1.00Ki", KLALBUtils.convertIUintDefalut(1024));
		assertEquals("999", KLALBUtils.convertUintDefalut(999));
		assertEquals("1.50M", KLALBUtils.convertUintDefalut(1_500_000));
		// Negative values keep their sign and are scaled by magnitude, so -2000 becomes -2.00k.
		assertEquals("-2.00k", KLALBUtils.convertUintDefalut(-2000));
		assertEquals("850n", KLALBUtils.convertUintNanoDefalut(850));
		assertEquals("1.50µ", KLALBUtils.convertUintNanoDefalut(1_500));
		assertEquals("12.00m", KLALBUtils.convertUintNanoDefalut(12_000_000));
		// The nano scale climbs from nanoseconds, so 2,000,000,000 reaches whole seconds and gets
		// no suffix.
		assertEquals("2.00", KLALBUtils.convertUintNanoDefalut(2_000_000_000L));
		assertEquals("2.00GiB", KLALBUtils.bytesUnit(2147483648.0));
		assertEquals("1.20k", KLALBUtils.defaultUnit(1200.4));
	}

	@Test
	void compressesIPv6TextAndMapsUUIDs() throws Exception {
		assertEquals("2486:1::b", KLALBUtils.parseAbbrIPv6("2486:1:0:0:0:0:0:b"));
		assertEquals("::1", KLALBUtils.parseAbbrIPv6("0:0:0:0:0:0:0:1"));
		assertEquals("::", KLALBUtils.parseAbbrIPv6("0:0:0:0:0:0:0:0"));
		assertEquals("fe80::", KLALBUtils.parseAbbrIPv6("fe80:0:0:0:0:0:0:0"));
		// a lone zero group stays; of two equal runs the first is compressed; the longest wins
		assertEquals("2001:db8:0:1:1:1:1:1", KLALBUtils.parseAbbrIPv6("2001:db8:0:1:1:1:1:1"));
		// The zero runs at groups 2-3 and 5-6 are both two long, and only the first becomes ::.
		assertEquals("2001:db8::1:0:0:1", KLALBUtils.parseAbbrIPv6("2001:db8:0:0:1:0:0:1"));
		// The three-zero run at groups 4-6 beats the earlier two-zero run.
		assertEquals("1:0:0:2::3", KLALBUtils.parseAbbrIPv6("1:0:0:2:0:0:0:3"));
		assertEquals("2001:db8::1", KLALBUtils.parseAbbrIPv6("2001:0DB8:0000:0000:0000:0000:0000:0001"));
		// IPv4-mapped addresses print in dotted form, 0a010203 giving 10.1.2.3.
		assertEquals("10.1.2.3", IPv6Address.valueOf(0, 0x0000ffff0a010203L).toCompressedString());
		// Seven groups, or a negative group, are rejected.
		assertThrows(IllegalArgumentException.class, () -> KLALBUtils.parseAbbrIPv6("1:2:3:4:5:6:7"));
		assertThrows(IllegalArgumentException.class, () -> KLALBUtils.parseAbbrIPv6("1:2:3:4:5:6:7:-1"));

		// The UUID's high and low longs become the upper and lower 64 bits of the address.
		Inet6Address ip = KLALBUtils.uuidToIP(new UUID(0x2486000100000000L, 0xbL));
		assertEquals("2486:1:0:0:0:0:0:b", ip.getHostAddress());
		// the IPv4-mapped range must still come back as an Inet6Address
		Inet6Address mapped = KLALBUtils.uuidToIP(new UUID(0, 0x0000ffff0a010203L));
		assertEquals(IPv6Address.valueOf(0, 0x0000ffff0a010203L), IPv6Address.valueOf(mapped.getAddress()));

		IPv6Address node = KLALBUtils.randomKLALBIPv6Address();
		// Random node addresses fall in 2486:1::/32, and two draws are expected to differ.
		assertTrue(node.isInNetwork(IPv6Address.valueOf("2486:1::"), 32));
		assertNotEquals(node, KLALBUtils.randomKLALBIPv6Address());
	}

	@Test
	@Timeout(20)
	void opensLinksThatTalkToTheListenersLinks() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		try (ServerSocketChannel ssc = ServerSocketChannel.open()) {
			ssc.bind(new InetSocketAddress(lo, 0));
			int port = ((InetSocketAddress) ssc.getLocalAddress()).getPort();
			// the accepting side as KLALBProxySystem builds it
			CompletableFuture<KLALBPacketLink> server = CompletableFuture.supplyAsync(() -> {
				try {
					// accept blocks, so it runs off the test thread until the client below
					// connects.
					return new StreamChannelKLALBPacketLink(ssc.accept());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// With a plain host and port target and true, the factory returns a stream-channel
			// link.
			KLALBPacketLink client = KLALBUtils.createKLALBPacketLink(new MultipurposeSocketAddress("127.0.0.1", 0),
					new MultipurposeSocketAddress("127.0.0.1", port), true);
			assertInstanceOf(StreamChannelKLALBPacketLink.class, client);
			KLALBPacketLink srv = server.get(10, TimeUnit.SECONDS);
			client.writeKLALBPacket(new PINGPacket(42, 1, 2));
			// The write is flushed before the server reads, so the PING is on the wire.
			client.flush();
			assertEquals(42, ((PINGPacket) srv.readKLALBPacket()).getTime());
			client.close();
			// the peer's close reads as the end, and reading on stays at the end
			assertNull(srv.readKLALBPacket());
			assertNull(srv.readKLALBPacket());
			srv.close();
		}
		try (DatagramSocket ds = new DatagramSocket(0, lo)) {
			ds.setSoTimeout(5000);
			// A {UDP} prefix on the target selects a split-datagram link.
			KLALBPacketLink client = KLALBUtils.createKLALBPacketLink(null,
					new MultipurposeSocketAddress("{UDP}127.0.0.1:" + ds.getLocalPort()), false, 1000);
			assertInstanceOf(SplitedDatagramKLALBPacketLink.class, client);
			client.writeKLALBPacket(new PINGPacket(7, 1, 2));
			DatagramPacket dp = new DatagramPacket(new byte[65536], 65536);
			// The raw socket learns the client's address only from this first packet.
			ds.receive(dp);
			assertTrue(dp.getLength() > 0);
			// Connecting lets a link wrapped around the raw socket reply to that client.
			ds.connect(dp.getSocketAddress());
			new SplitedDatagramKLALBPacketLink(ds).writeKLALBPacket(new PINGPacket(43, 1, 2));
			// The timeout bounds the read, so a lost datagram fails the test instead of hanging.
			client.setSoTimeout(5000);
			assertEquals(43, ((PINGPacket) client.readKLALBPacket()).getTime());
			client.close();
		}
	}

	@Test
	@Timeout(20)
	void datagramListenerReportsTheBoundPort() throws Exception {
		// a UDP listen on port 0, as KLALBProxySystem advertises it
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		DatagramServerSocket dss = new DatagramServerSocket(0, lo);
		try (DatagramSocket c = new DatagramSocket(0, lo)) {
			int port = dss.getLocalPort();
			assertNotEquals(0, port);
			c.send(new DatagramPacket(new byte[] { 1 }, 1, lo, port));
			// accept yields a socket for the sender, and the assertion requires it to share the
			// listener's port.
			DatagramSocket sub = dss.accept();
			assertEquals(port, sub.getLocalPort());
			sub.close();
		} finally {
			// Closed in finally because the listener is created outside try-with-resources.
			dss.close();
		}
	}
}
