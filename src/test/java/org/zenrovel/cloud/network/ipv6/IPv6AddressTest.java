/*
 * Checks IPv6Address parsing, full and compressed printing, conversion to a byte array and to
 * Inet6Address and back, prefix membership, IPv4 mapping and the refusal of bad input.
 */
package org.zenrovel.cloud.network.ipv6;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

class IPv6AddressTest {

	@Test
	void parsesPrintsAndTestsNetworkMembership() throws UnknownHostException {
		IPv6Address a = IPv6Address.valueOf("2001:db8:0:1::8000:1");
		// The high 64 bits hold the first four groups 2001:db8:0:1, and the low 64 bits the last
		// four, 0:0:8000:1.
		assertEquals(0x20010db800000001L, a.getHigh());
		assertEquals(0x0000000080000001L, a.getLow());
		assertEquals("2001:db8:0:1:0:0:8000:1", a.toString());
		assertEquals("2001:db8:0:1::8000:1", a.toCompressedString());
		assertEquals(a, IPv6Address.valueOf(a.toByteArray()));
		assertEquals(a, IPv6Address.valueOf(a.toInet6Address()));

		IPv6Address net = IPv6Address.valueOf("2001:db8:0:1::");
		assertTrue(a.isInNetwork(net, 64));
		assertTrue(a.isInNetwork(net, 96));
		// Bits 65 to 96 are zero as in net, but bit 97 is the top bit of the 0x8000 group, so a
		// 97-bit prefix no longer matches.
		assertFalse(a.isInNetwork(net, 97), "bit 97 of the address is set");
		// The fourth groups, 1 and 2, first differ in the bit worth 2, which is bit 63 from the
		// top, so a 62-bit prefix matches and a 63-bit one does not.
		assertFalse(a.isInNetwork(IPv6Address.valueOf("2001:db8:0:2::"), 63));
		assertTrue(a.isInNetwork(IPv6Address.valueOf("2001:db8:0:2::"), 62));
		// A zero-length prefix matches any address.
		assertTrue(a.isInNetwork(IPv6Address.valueOf("ff02::1"), 0));
		assertFalse(a.isInNetwork(IPv6Address.valueOf("2001:db8:0:1::8000:0"), 128));
	}

	@Test
	void mapsIPv4AndRefusesBadInput() throws UnknownHostException {
		IPv6Address m = IPv6Address.valueOf(InetAddress.getByName("10.1.2.3"));
		assertTrue(m.isIPv4MappedAddress());
		assertArrayEquals(new byte[] { 10, 1, 2, 3 }, m.getIPv4Bytes());
		// Prefix lengths run from 0 to 128, so 129 is refused.
		assertThrows(IllegalArgumentException.class, () -> IPv6Address.createMask(129));
		assertThrows(IllegalArgumentException.class, () -> IPv6Address.valueOf(new byte[4]));
		assertThrows(UnknownHostException.class, () -> IPv6Address.valueOf("2001:db8::g"));
	}
}
