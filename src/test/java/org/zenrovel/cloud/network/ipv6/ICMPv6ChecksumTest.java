/*
 * Builds an IPv6 packet that carries an ICMPv6 echo request. Its checksum is checked against a
 * computation by hand over the written bytes, again after the packet is read back, and again after
 * damage to the data or to the source address in the pseudo-header.
 */
package org.zenrovel.cloud.network.ipv6;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;

import org.junit.jupiter.api.Test;

class ICMPv6ChecksumTest {

	/** RFC 4443 checksum over the pseudo-header and the ICMPv6 message, done by hand. */
	private static int rfcChecksum(byte[] ipv6) {
		long sum = 0;
		// The payload is everything after the 40-byte IPv6 header; bytes 8 to 39 are the source
		// and destination addresses, summed as 16-bit words.
		int len = ipv6.length - 40;
		for (int i = 8; i < 40; i += 2) {
			sum += ((ipv6[i] & 0xff) << 8) | (ipv6[i + 1] & 0xff);
		}
		// The pseudo-header also adds the upper-layer length and the next-header value 58.
		sum += len + 58;
		for (int i = 40; i < ipv6.length; i += 2) {
			// An odd last byte is padded with a zero low byte; 8 echo header bytes plus the 9
			// bytes of "odd-sized" make 17, so this path is taken.
			sum += ((ipv6[i] & 0xff) << 8) | (i + 1 < ipv6.length ? ipv6[i + 1] & 0xff : 0);
		}
		// Carries above bit 15 are folded back in until the sum fits in 16 bits, and then the
		// one's complement is taken.
		while ((sum >> 16) != 0) {
			sum = (sum & 0xffff) + (sum >> 16);
		}
		return (int) (~sum & 0xffff);
	}

	@Test
	void checksumVerifiesAfterUpdateAndFailsAfterDamage() throws IOException {
		IPv6Packet ipp = new IPv6Packet();
		ipp.setVersion(6);
		ipp.setHopLimit(64);
		ipp.setSourceAddress(IPv6Address.valueOf("2001:db8::1"));
		ipp.setDestinationAddress(IPv6Address.valueOf("2001:db8::2"));
		ICMPv6EchoPacket echo = ICMPv6EchoPacket.createPingRequest(0x1234, 7, "odd-sized".getBytes());
		echo.setParent(ipp);
		ipp.setPayload(echo);
		echo.updateChecksum();
		assertTrue(echo.verifyChecksum());

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ipp.writeToChannel(Channels.newChannel(bos));
		byte[] wire = bos.toByteArray();
		// the stored value is what a standard receiver computes with its field zeroed
		int stored = ((wire[42] & 0xff) << 8) | (wire[43] & 0xff);
		// Bytes 42 and 43 hold the checksum, after the 40-byte IPv6 header and the ICMPv6 type and
		// code bytes.
		wire[42] = 0;
		wire[43] = 0;
		assertEquals(rfcChecksum(wire), stored);
		// The field is restored before the read, so the parsed packet holds the stored value.
		wire[42] = (byte) (stored >> 8);
		wire[43] = (byte) stored;

		IPv6Packet got = new IPv6Packet();
		got.readFromChannel(Channels.newChannel(new ByteArrayInputStream(wire)), wire.length);
		ICMPv6Packet icmp = assertInstanceOf(ICMPv6Packet.class, got.getPayload());
		assertTrue(icmp.verifyChecksum());

		// Flipping one bit of the first data byte must fail verification; the second flip restores
		// it, so the next check tests only the address change.
		icmp.getData().put(0, (byte) (icmp.getData().get(0) ^ 0x01));
		assertFalse(icmp.verifyChecksum());
		icmp.getData().put(0, (byte) (icmp.getData().get(0) ^ 0x01));
		got.setSourceAddress(IPv6Address.valueOf("2001:db8::9"));
		assertFalse(icmp.verifyChecksum(), "the pseudo-header is covered");
	}
}
