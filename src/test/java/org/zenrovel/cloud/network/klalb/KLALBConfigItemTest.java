/*
 * Reads a KLALB config JSON array through a Gson with the socket address and config item adapters
 * registered. It checks that each item becomes the subclass named by its type, and that unknown or
 * untyped items are kept as UnknownKLALBConfigItem. It also checks that writing the config back
 * gives the same JSON tree and that reading that again gives an equal config. Both registrations
 * are needed, since values such as UDPListen are read as MultipurposeSocketAddress.
 */
package org.zenrovel.cloud.network.klalb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

class KLALBConfigItemTest {

	/**
	 * There is one item of each kind: a full KLALBController, a SocketBridge, and a type no
	 * subclass handles, whose nested array and object must come back untouched.
	 */
	private static final String JSON = """
			[
			  {"type": "KLALBController", "nogui": true, "VirtualAddress": "2486:1::a", "VirtualASN": 1,
			   "VirtualSocketName": "KLALB_Stream", "TCPListen": "127.0.0.1:24560", "UDPListen": "{UDP}127.0.0.1:24561",
			   "DNS": ["8.8.8.8"], "LineTable": [], "ConnectLineTable": ["127.0.0.1:24570"], "ntpServerTable": [],
			   "denyLineTableQuery": true, "denyLineTableBroadcast": true, "congestionAlgorithm": "BBR",
			   "burstLimit": 0.0, "delayUpperBound": 0.0, "delayLowerBound": 0.0, "nagleDelayTime": 0,
			   "linkNagleDelayTime": 0, "linkConnectionsCount": 2, "NetworkInterfaceExcepts": ["eth9"]},
			  {"type": "SocketBridge", "Listen": "127.0.0.1:25565", "Bridge": {"DEFAULT": "SocketBridge"},
			   "Connect": {"DEFAULT": "127.0.0.1:25566"}},
			  {"type": "FutureThing", "x": [1, 2], "y": {"z": "w"}}
			]""";

	private static Gson gson() {
		GsonBuilder gb = new GsonBuilder();
		MultipurposeSocketAddress.registerToGsonBuilder(gb);
		KLALBConfigItem.registerToGsonBuilder(gb);
		return gb.create();
	}

	@Test
	void loadsEachItemAsItsSubclassAndWritesBackTheSameItems() {
		Gson gson = gson();
		KLALBConfig config = gson.fromJson(JSON, KLALBConfig.class);

		assertEquals(3, config.size());
		KLALBControllerConfigItem c = assertInstanceOf(KLALBControllerConfigItem.class, config.get(0));
		assertEquals("KLALBController", c.getType());
		assertEquals("2486:1::a", c.getVirtualAddress());
		assertEquals(2, c.getLinkConnectionsCount());
		// The {UDP} prefix of the UDPListen string becomes the address type UDP.
		assertEquals("UDP", c.getUDPListen().getType());
		// a missing key is null (TUN disabled), not the Java field default
		assertNull(c.getTUNName());
		assertInstanceOf(SocketBridgeConfigItem.class, config.get(1));
		UnknownKLALBConfigItem u = assertInstanceOf(UnknownKLALBConfigItem.class, config.get(2));
		assertEquals("FutureThing", u.getType());

		JsonElement written = JsonParser.parseString(gson.toJson(config));
		// JSON trees are compared, so spacing and key order do not matter, but every key and
		// value, the unknown item's included, must be written back.
		assertEquals(JsonParser.parseString(JSON), written);
		// The items must also be equal after a second read, so their equals covers the fields
		// read.
		assertEquals(config, gson.fromJson(written, KLALBConfig.class));
	}

	@Test
	void itemWithoutTypeIsUnknownAndKeptAsIs() {
		Gson gson = gson();
		KLALBConfig config = gson.fromJson("[{\"nogui\": true}]", KLALBConfig.class);
		UnknownKLALBConfigItem u = assertInstanceOf(UnknownKLALBConfigItem.class, config.get(0));
		assertNull(u.getType());
		// An item with no type is written back without a type key being added.
		assertEquals(JsonParser.parseString("[{\"nogui\": true}]"), JsonParser.parseString(gson.toJson(config)));
	}
}
