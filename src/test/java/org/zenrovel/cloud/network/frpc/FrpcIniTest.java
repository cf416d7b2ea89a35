/*
 * Round-trips an FrpcIni through storeToString and a second parse, checking that section order,
 * the typed getters and the values set by setters all survive.
 */
package org.zenrovel.cloud.network.frpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class FrpcIniTest {

	@Test
	void sectionsAndKeysSurviveStoreAndParse() throws IOException {
		// Leading tabs before [common], and keys written with or without spaces around the equals
		// sign, must parse alike.
		FrpcIni ini = new FrpcIni("\t\t[common]\nserver_addr = example.invalid\nserver_port = 7000\nprotocol=kcp\n"
				+ "[ssh]\ntype = tcp\nremote_port = 6000\nuse_encryption = true\n");
		ini.setLocalPort("ssh", 22);
		// Setting a key in a section the text lacks adds that section, web, after the existing
		// ones.
		ini.setServerName("web", "w1");
		FrpcIni back = new FrpcIni(ini.storeToString());
		assertEquals(List.of("common", "ssh", "web"), List.copyOf(back.keySet()));
		assertEquals("example.invalid", back.getServerAddr());
		assertEquals(7000, back.getServerPort());
		assertEquals("kcp", back.getProtocol());
		assertEquals("tcp", back.getType("ssh"));
		assertEquals(6000, back.getRemotePort("ssh"));
		assertEquals(22, back.getLocalPort("ssh"));
		assertTrue(back.getUseEncryption("ssh"));
		assertEquals("w1", back.getServerName("web"));
	}
}
