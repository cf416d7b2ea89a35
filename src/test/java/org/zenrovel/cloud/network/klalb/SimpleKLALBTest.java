/*
 * Brings up both ends of the simple proxy before any test runs and shares them through static
 * fields. start() launches a loopback echo service, writes kserver.ini pointing the server's local
 * service at it, and drives the server through its static fields and port methods. It then writes
 * klalbclient.ini and runs the client's main on a daemon thread. Tests push random bytes through
 * the client's local port, across the link to the server, then to the echo service, or straight
 * into the server's bind port. The reload test rewires the server, so @Order keeps it last.
 */
package org.zenrovel.cloud.network.klalb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;

/**
 * SimpleKLALBServer and SimpleKLALBClient in one JVM on loopback, with an echo service as the
 * server's local address. The server's kserver.ini and the client's klalbclient.ini are read from
 * the working directory, so the files are written there for the run and removed afterwards.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SimpleKLALBTest {

	/**
	 * The echo service whose port the server's ini names as its local address; closing it in
	 * stop() ends its accept loop.
	 */
	private static ServerSocket echo;
	/**
	 * bind is the server's listening port, named in both ini files; local is the port the client
	 * opens for its users.
	 */
	private static int bind, local;
	/**
	 * clientStdin feeds the client's System.in; stdin keeps the original stream so it can be
	 * restored.
	 */
	private static PipedOutputStream clientStdin;
	private static InputStream stdin;
	private static final File INI = new File("klalbclient.ini"), SERVER_INI = new File("kserver.ini");

	@BeforeAll
	static void start() throws Exception {
		echo = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		Thread.ofVirtual().start(() -> {
			while (true) {
				try {
					Socket s = echo.accept();
					Thread.ofVirtual().start(() -> {
						// Each connection copies its input back to its output until the peer
						// closes, then closes itself.
						try (s) {
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (IOException e) {
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
		// The system picks each port, which is released before the server or client binds it.
		bind = freePort();
		local = freePort();

		// server: its static fields and port methods, in place of its main and console
		assertFalse(INI.exists() || SERVER_INI.exists(), "an ini is already in the working directory");
		Files.writeString(SERVER_INI.toPath(), "bind=127.0.0.1:" + bind + "\nlocal=127.0.0.1:" + echo.getLocalPort() + "\n");
		KLALBControllerConfigItem item = new KLALBControllerConfigItem("KLALBController");
		item.setTUNName(null);
		item.setDenyLineTableBroadcast(true);
		item.setDenyLineTableQuery(true);
		SimpleKLALBServer.kc = new KLALBController(item);
		SimpleKLALBServer.kc.registerToProxyTypeAs("KLALB");
		// ServerPropties reads kserver.ini, so it must come after the file is written, and getBind
		// and getLocal then give the ports from it.
		SimpleKLALBServer.sp = new ServerPropties();
		SimpleKLALBServer.openPort(SimpleKLALBServer.sp.getBind());
		SimpleKLALBServer.openLocalPort(SimpleKLALBServer.sp.getLocal());

		// client: its main, with klalbclient.ini and a console that stays silent
		Files.writeString(INI.toPath(), "server=127.0.0.1:" + bind + "\nlocal=127.0.0.1:" + local + "\n");
		clientStdin = new PipedOutputStream();
		stdin = System.in;
		System.setIn(new PipedInputStream(clientStdin));
		// A daemon thread keeps the client's main from holding the JVM open; its exceptions are
		// dropped.
		Thread.ofPlatform().daemon().start(() -> {
			try {
				SimpleKLALBClient.main(new String[0]);
			} catch (Exception e) {
			}
		});
	}

	@AfterAll
	static void stop() throws IOException {
		INI.delete();
		SERVER_INI.delete();
		if (clientStdin != null) {
			// Closing the pipe gives the client's console end of stream before the real System.in
			// is put back.
			clientStdin.close();
			System.setIn(stdin);
		}
		echo.close();
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Writes random bytes to a fresh connection and reads them back. */
	private static void roundTrip(int port, int size) throws IOException {
		byte[] out = new byte[size], in = new byte[size];
		new Random().nextBytes(out);
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			s.setSoTimeout(10000);
			// Writing on a separate thread lets the echoed bytes drain while they are still being
			// sent; with 200,000 bytes, writing everything before reading could stall once the
			// socket buffers fill.
			Thread w = Thread.ofVirtual().start(() -> {
				try {
					s.getOutputStream().write(out);
				} catch (IOException e) {
				}
			});
			// readFully fails on early end of stream, and the 10 s socket timeout bounds each
			// read.
			new DataInputStream(s.getInputStream()).readFully(in);
			assertArrayEquals(out, in);
			w.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** The client opens its local port once the server's virtual address has come back. */
	private static void waitForClientsLocalPort() throws InterruptedException {
		// Polls every 100 ms for up to 25 s; each successful probe is closed at once, which is why
		// the reload test can receive an empty connection.
		long deadline = System.currentTimeMillis() + 25000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", local)) {
				break;
			} catch (IOException e) {
				assertTrue(System.currentTimeMillis() < deadline, "the client never opened its local port");
				Thread.sleep(100);
			}
		}
	}

	@Test
	void bytesRoundTripThroughTheClientsLocalPortOverTheLink() throws Exception {
		waitForClientsLocalPort();
		// Three sequential connections, each opened fresh through the link.
		for (int i = 0; i < 3; i++) {
			roundTrip(local, 200000);
		}
		// The server's controller must now hold a KLALBRemoteLink among its lines, showing that
		// the traffic crossed the link.
		assertTrue(SimpleKLALBServer.kc.getLines().stream().anyMatch(KLALBRemoteLink.class::isInstance));
	}

	@Test
	void plainTcpOnTheBindPortIsRelayedToTheLocalService() throws Exception {
		// The client plays no part here: plain TCP on the bind port must still reach the echo
		// service.
		roundTrip(bind, 100000);
	}

	/** Runs last: the server's local service stays the second one. */
	@Test
	@Order(Integer.MAX_VALUE)
	void afterReloadANewConnectionReachesTheServiceKserverIniNowNames() throws Exception {
		waitForClientsLocalPort();
		try (ServerSocket second = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
				Socket s = new Socket()) {
			// Only the echo port is swapped for the second listener's port; the bind address stays
			// the same.
			Files.writeString(SERVER_INI.toPath(), Files.readString(SERVER_INI.toPath())
					.replace(":" + echo.getLocalPort(), ":" + second.getLocalPort()));
			// both controllers share this JVM's socket type registry, where the client's came last
			var clientStream = MultipurposeSocketAddress.getSocketTypeRegister().get("KLALB_Stream");
			// Re-registering the server and reloading overwrite the "KLALB_Stream" entry in the
			// shared registry, so the client's entry is saved beforehand and restored afterwards.
			SimpleKLALBServer.kc.registerToProxyTypeAs("KLALB");
			SimpleKLALBServer.reload();
			MultipurposeSocketAddress.getSocketTypeRegister().put("KLALB_Stream", clientStream);
			// The connection is made after the reload, so it must be routed to the new service;
			// one byte identifies it.
			s.connect(new InetSocketAddress("127.0.0.1", local), 2000);
			s.getOutputStream().write(1);
			second.setSoTimeout(10000);
			int first; // waitForClientsLocalPort's probe may arrive first, already closed
			do {
				try (Socket reached = second.accept()) {
					first = reached.getInputStream().read();
				}
			} while (first == -1);
			assertEquals(1, first);
		}
	}
}
