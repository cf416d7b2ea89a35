/*
 * Runs NatholeTestC and UDPNatholeTest as child processes, pointing them at a peer on loopback
 * through the klalb.nathole.peer property. Each test opens the port its main expects before
 * launching it and keeps that port open until the process ends. runMain merges stdout and stderr
 * into a file in the TempDir, allows 20 s, requires exit code 0 and returns the lines.
 */
package org.zenrovel.cloud.network.nathole;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each main in its own JVM (they end in System.exit), pointed at a peer on this machine. */
class NatholeMainTest {

	@TempDir
	Path dir;

	private List<String> runMain(Class<?> main) throws IOException, InterruptedException {
		File out = dir.resolve(main.getSimpleName() + ".out").toFile();
		// The child uses the test JVM's own java binary and class path. Its output encodings are
		// set to UTF-8 so the non-ASCII success line reads back correctly with UTF_8.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dstdout.encoding=UTF-8", "-Dstderr.encoding=UTF-8",
				"-Dklalb.nathole.peer=127.0.0.1", main.getName()).redirectErrorStream(true).redirectOutput(out).start();
		// A child that has not ended is killed, so it cannot outlive the test run.
		if (!p.waitFor(20, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail(main.getSimpleName() + " did not end");
		}
		assertEquals(0, p.exitValue());
		return Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	void natholeTestCConnectsFromSomePortAndExits() throws Exception {
		// The peer listens on loopback at 10400, the port the main connects to.
		try (ServerSocket peer = new ServerSocket(10400, 50, InetAddress.getLoopbackAddress())) {
			// contains matches a whole line, so the main must print this text on a line of its
			// own.
			assertTrue(runMain(NatholeTestC.class).contains("成功！"));
		}
	}

	@Test
	void udpNatholeTestPrintsTheEchoAndExits() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(13000, InetAddress.getLoopbackAddress())) {
			Thread.ofVirtual().start(() -> {
				DatagramPacket dp = new DatagramPacket(new byte[16], 16);
				try {
					for (;;) {
						peer.receive(dp);
						// The datagram goes back to its sender unchanged.
						peer.send(dp);
						// receive shrinks the packet's length to the datagram just read, so the
						// length is reset to 16 before the next receive to avoid cutting a longer
						// datagram short.
						dp.setLength(16);
					}
				} catch (IOException e) {
				}
			});
			List<String> out = runMain(UDPNatholeTest.class);
			// the sender and the length of the reply, on stderr
			assertTrue(out.contains("/127.0.0.1") && out.contains("1"), out.toString());
		}
	}
}
