/*
 * Writes a JsonDataPacket carrying KLALBRoutingProtocolJsonData to a channel. It reads it back
 * through KLALBRoutingProtocolPacket.readKLALBPacketFromChannel, which must choose the JSON packet
 * class from the bytes alone. The written size must equal getTotalLength, and the type, the UUID
 * and the list of IPv4 and bracketed IPv6 strings must come back equal.
 */
package org.zenrovel.cloud.network.srv6;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class JsonDataPacketTest {

	@Test
	void routingProtocolJsonBodyCrossesTheWire() throws IOException {
		UUID id = UUID.randomUUID();
		JsonDataPacket sent = new JsonDataPacket(
				new KLALBRoutingProtocolJsonData("openlinesresp", id, List.of("127.0.0.1:4000", "[::1]:4001")));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		sent.writeToChannel(Channels.newChannel(bos));
		assertEquals(sent.getTotalLength(), bos.size());

		JsonDataPacket got = assertInstanceOf(JsonDataPacket.class, KLALBRoutingProtocolPacket
				.readKLALBPacketFromChannel(Channels.newChannel(new ByteArrayInputStream(bos.toByteArray()))));
		KLALBRoutingProtocolJsonData data = got.getDecodedData();
		assertEquals("openlinesresp", data.getType());
		assertEquals(id, data.getUuid());
		assertEquals(List.of("127.0.0.1:4000", "[::1]:4001"), data.getData());
	}
}
