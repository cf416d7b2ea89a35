/*
 * Starts the server main and waits for its bind port, then starts the client main and waits for
 * its local port. It then pings the client's local port and expects the server's status JSON plus
 * KLALB fields naming the virtual address set in the server ini. System.in is swapped for a pipe
 * the test owns, so both mains get a console input with nothing written to it until the pipe is
 * closed. The finally block deletes the ini files, closes the pipe and puts the original System.in
 * back.
 */
package org.zenrovel.cloud.network.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.network.klalb.CONST;
import org.zenrovel.cloud.network.klalb.KLALBUtils;
import org.zenrovel.stubs.minecraft.MinecraftServerStandIn;

/**
 * SimpleKLALBMinecraftServer and SimpleKLALBMinecraftClient mains in one JVM on loopback, with the
 * Minecraft server stand-in as the server's local address. Both mains read their ini from the
 * working directory, so the files are written there for the run and removed afterwards.
 */
class SimpleKLALBMinecraftTest {

	private static final File SERVER_INI = new File("kserver.ini"), CLIENT_INI = new File("klalbclient.ini");

	@Test
	void statusPingToTheClientsLocalPortReachesTheStandInThroughTheLink() throws Exception {
		// Refusing to run when either file already exists keeps the finally block from deleting a
		// file this test did not write.
		assertFalse(SERVER_INI.exists() || CLIENT_INI.exists(), "an ini is already in the working directory");
		// freePort closes its socket before returning, so each port is only likely to be free when
		// the mains bind it later.
		int bind = freePort(), local = freePort();
		// A new address for each run goes into the server ini and must come back unchanged in the
		// ping.
		String vaddr = KLALBUtils.uuidToIP(UUID.randomUUID()).getHostAddress();
		PipedOutputStream console = new PipedOutputStream();
		var stdin = System.in;
		try (ServerSocket standIn = MinecraftServerStandIn.start(0)) {
			Files.writeString(SERVER_INI.toPath(), "virtualip=" + vaddr + "\nbind=127.0.0.1:" + bind + "\nlocal=127.0.0.1:" + standIn.getLocalPort() + "\n");
			Files.writeString(CLIENT_INI.toPath(), "server=127.0.0.1:" + bind + "\nlocal=127.0.0.1:" + local + "\n");
			System.setIn(new PipedInputStream(console));
			// Daemon threads let the JVM exit although the mains keep running after the test ends.
			Thread.ofPlatform().daemon().start(() -> {
				try {
					SimpleKLALBMinecraftServer.main(new String[0]);
				} catch (Exception e) {
				}
			});
			// The client connects to the server's bind port, so it is started only after that port
			// accepts connections.
			waitForPort(bind);
			Thread.ofPlatform().daemon().start(() -> {
				try {
					SimpleKLALBMinecraftClient.main(new String[0]);
				} catch (Exception e) {
				}
			});
			waitForPort(local);

			MinecraftServerPinger p = new MinecraftServerPinger(MinecraftServerAddress.findAddress("127.0.0.1:" + local));
			assertEquals("stand-in", p.getJson().getAsJsonObject("description").get("text").getAsString());
			assertEquals(CONST.klalbver, p.getKlalbversion());
			assertEquals(vaddr, p.getKlalbvaddr());
			// Neither ini sets 23333, so this port is reported by the server on its own.
			assertEquals(23333, p.getKlalbvport());
		} finally {
			SERVER_INI.delete();
			CLIENT_INI.delete();
			console.close();
			System.setIn(stdin);
		}
	}

	/**
	 * Binds port 0 so the system picks a free port, and returns its number after the socket is
	 * closed.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Polls every 100 ms for up to 25 s. A successful connect closes its probe socket at once
	 * through try-with-resources, and past the deadline the assertion fails the test.
	 */
	private static void waitForPort(int port) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 25000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				assertTrue(System.currentTimeMillis() < deadline, "port " + port + " never opened");
				Thread.sleep(100);
			}
		}
	}
}
