/*
 * Builds IPv6 packets with a segment routing header, TLVs and a UDP payload, writes them with
 * writeToChannel and parses them back with readFromChannel. The packet helper fixes the flow label
 * input, hop limit, the two addresses, a two-segment list, the tag and a payload; write returns
 * the bytes. The tests cover full round trips, per-flow numbering by SRv6PacketSeqMarker, refusing
 * an SRH off the 8-byte grid, failing on a truncated packet, Pad1, and ESP payloads kept as opaque
 * bytes.
 */
package org.zenrovel.cloud.network.srv6;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.tcp.UDPPacket;

class SRv6PacketTest {

	private static IPv6Packet packet(int flowLabel, List<IPv6SegmentRoutingTLV> tlvs) throws IOException {
		IPv6Packet ipp = new IPv6Packet();
		ipp.setVersion(6);
		ipp.setFlowLabel(flowLabel);
		ipp.setHopLimit(64);
		ipp.setSourceAddress(IPv6Address.valueOf("fd00::1"));
		ipp.setDestinationAddress(IPv6Address.valueOf("fd00::3"));
		IPv6Packet.IPv6SegmentRoutingHeader srh = new IPv6Packet.IPv6SegmentRoutingHeader(
				List.of(IPv6Address.valueOf("fd00::3"), IPv6Address.valueOf("fd00::2")));
		srh.setTag(0x1234);
		srh.getTlvs().addAll(tlvs);
		// The SRH is both added to the header chain and set as the routing header; after parsing,
		// getSegmentRoutingHeader must find it again.
		ipp.getHeaders().add(srh);
		ipp.setRoutingHeader(srh);
		UDPPacket udp = new UDPPacket(4000, 5000);
		// flip sets the limit to the ten bytes written and the position back to 0, so the payload
		// holds exactly the text.
		udp.getData().put("hello srv6".getBytes()).flip();
		ipp.setPayload(udp);
		return ipp;
	}

	private static byte[] write(IPv6Packet ipp) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ipp.writeToChannel(Channels.newChannel(bos));
		return bos.toByteArray();
	}

	@Test
	void segmentsAndTlvsRoundTrip() throws IOException {
		UUID id = UUID.randomUUID();
		// 0xABCDE fits in the 20-bit flow label, whose largest value is 0xFFFFF.
		IPv6Packet sent = packet(0xABCDE, List.of(new DetNetSRv6TLV(true, false, true, false),
				new SEQSSegmentRoutingTLV(42, id, true, false), new PADNSegmentRoutingTLV(6)));
		byte[] wire = write(sent);
		// getTotalLength must agree with the bytes actually written.
		assertEquals(sent.getTotalLength(), wire.length);

		IPv6Packet got = new IPv6Packet();
		got.readFromChannel(Channels.newChannel(new ByteArrayInputStream(wire)), wire.length);
		assertEquals(0xABCDE, got.getFlowLabel());
		assertEquals(64, got.getHopLimit());
		assertEquals(IPv6Address.valueOf("fd00::1"), got.getSourceAddress());
		assertEquals(IPv6Address.valueOf("fd00::3"), got.getDestinationAddress());

		IPv6Packet.IPv6SegmentRoutingHeader srh = got.getSegmentRoutingHeader();
		assertNotNull(srh);
		assertEquals(List.of(IPv6Address.valueOf("fd00::3"), IPv6Address.valueOf("fd00::2")), srh.getAddresses());
		assertEquals(1, srh.getSegmentsLeft());
		// With two segments, the last entry is 2 − 1 = 1.
		assertEquals(1, srh.getLastEntry());
		assertEquals(0x1234, srh.getTag());
		// The SRH's next header comes from the UDP payload's protocol number.
		assertEquals(UDPPacket.UDP_PROTOCOL_NUMBER, srh.getNextHeader());

		List<IPv6SegmentRoutingTLV> tlvs = srh.getTlvs();
		assertEquals(3, tlvs.size());
		DetNetSRv6TLV detnet = assertInstanceOf(DetNetSRv6TLV.class, tlvs.get(0));
		assertTrue(detnet.isGuaranteedDelivery() && detnet.isResourceReserved());
		assertFalse(detnet.isAvoidReordering() || detnet.isExplicitRoute());
		// SEQS has no reader of its own: it comes back as a plain TLV of type 7 with the same bytes
		assertEquals(IPv6SegmentRoutingTLV.SEQS, tlvs.get(1).getType());
		// In the raw TLV data the sequence is the long at offset 6, the UUID is the two longs at
		// 14 and 22, and byte 0 is 1 for the flag pair (true, false).
		assertEquals(42L, tlvs.get(1).getData().getLong(6));
		assertEquals(id, new UUID(tlvs.get(1).getData().getLong(14), tlvs.get(1).getData().getLong(22)));
		assertEquals(1, tlvs.get(1).getData().get(0));
		assertEquals(IPv6SegmentRoutingTLV.PADN, tlvs.get(2).getType());
		// PADN(6) carries 6 data bytes.
		assertEquals(6, tlvs.get(2).getDataLength());

		UDPPacket udp = assertInstanceOf(UDPPacket.class, got.getPayload());
		assertEquals(4000, udp.getSrcPort());
		assertEquals(5000, udp.getDstPort());
		ByteBuffer data = udp.getData();
		byte[] b = new byte[data.remaining()];
		data.get(b);
		assertEquals("hello srv6", new String(b));
	}

	@Test
	void markerNumbersEachFlowFromZero() throws IOException {
		SRv6PacketSeqMarker marker = new SRv6PacketSeqMarker();
		long[] seq = new long[3];
		int i = 0;
		for (int flow : new int[] { 7, 7, 8 }) {
			// The -1 sequence is overwritten by mark. Flows 7, 7 and 8 get 0, 1 and 0, because
			// each flow label has its own counter.
			SEQSSegmentRoutingTLV tlv = new SEQSSegmentRoutingTLV(-1, UUID.randomUUID(), false, false);
			marker.mark(packet(flow, List.of(tlv)));
			seq[i++] = tlv.getSequence();
		}
		assertArrayEquals(new long[] { 0, 1, 0 }, seq);
	}

	@Test
	void unalignedSegmentRoutingHeaderIsRefused() throws IOException {
		// 2 + 5 TLV bytes leave the header off the 8-byte grid
		IPv6Packet bad = packet(1, List.of(new PADNSegmentRoutingTLV(5)));
		assertThrows(StreamCorruptedException.class, () -> write(bad));
	}

	@Test
	void truncatedPacketFailsToParse() throws IOException {
		byte[] wire = write(packet(1, List.of(new DetNetSRv6TLV(false, true, false, false))));
		// Cutting at byte 68 stops four bytes into the second segment. The 40-byte IPv6 header and
		// 8 fixed SRH bytes end at 48, and the first 16-byte segment ends at 64.
		byte[] cut = Arrays.copyOf(wire, 40 + 8 + 20);
		assertThrows(IOException.class, () -> new IPv6Packet()
				.readFromChannel(Channels.newChannel(new ByteArrayInputStream(cut)), cut.length));
	}

	@Test
	void pad1TlvRoundTrips() throws IOException {
		// PadN (2 + 5 bytes) and one Pad1 byte fill the TLV area to 8 bytes
		byte[] wire = write(packet(1, List.of(new PADNSegmentRoutingTLV(5), new PAD1SegmentRoutingTLV())));
		IPv6Packet got = new IPv6Packet();
		got.readFromChannel(Channels.newChannel(new ByteArrayInputStream(wire)), wire.length);
		// The parsed length equals the wire length, so the single Pad1 byte is counted.
		assertEquals(wire.length, got.getTotalLength());
		assertEquals(IPv6SegmentRoutingTLV.PAD1, got.getSegmentRoutingHeader().getTlvs().get(1).getType());
	}

	@Test
	void espPayloadIsKeptAsOpaqueData() throws IOException {
		IPv6Packet ipp = packet(1, List.of());
		IPv6Packet.IPv6DefaultPayload esp = new IPv6Packet.IPv6DefaultPayload(IPv6Packet.ESP);
		esp.getData().put(new byte[] { 0, 0, 1, 0, 0, 0, 0, 7, 9, 9, 9, 9 }).flip();
		ipp.setPayload(esp);
		byte[] wire = write(ipp);
		IPv6Packet got = new IPv6Packet();
		got.readFromChannel(Channels.newChannel(new ByteArrayInputStream(wire)), wire.length);
		assertEquals(IPv6Packet.ESP, got.getPayload().getProtocolNumber());
		assertEquals(wire.length, got.getTotalLength());
		// Writing the parsed packet again gives identical bytes, so the ESP body is kept
		// unchanged.
		assertArrayEquals(wire, write(got));
	}
}
