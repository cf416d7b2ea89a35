/*
 * Runs FrpcToml.main on a TOML file named by the klalb.frpc.toml system property and checks that
 * what it prints parses to the same map as the file.
 */
package org.zenrovel.cloud.network.frpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.moandjiezana.toml.Toml;

class FrpcTomlTest {

	@Test
	void mainPrintsTheFileBackAsToml(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("frpc.toml"), "serverPort = 7000\n"
				+ "[[proxies]]\nname = \"ssh\"\nremotePort = 6000\n[[proxies]]\nname = \"web\"\nremotePort = 6080\n");
		System.setProperty("klalb.frpc.toml", file.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is captured here, and both it and the property are restored in finally, so
		// later tests see the normal state.
		System.setOut(new PrintStream(out, true));
		try {
			FrpcToml.main(new String[0]);
		} finally {
			System.setOut(old);
			System.clearProperty("klalb.frpc.toml");
		}
		String printed = out.toString();
		// The first printed line is skipped; only the text after it is read as TOML.
		Toml back = new Toml().read(printed.substring(printed.indexOf('\n') + 1));
		assertEquals(new Toml().read(file.toFile()).toMap(), back.toMap());
	}
}
