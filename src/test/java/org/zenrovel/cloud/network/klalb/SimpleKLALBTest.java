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
import org.junit.jupiter.api.Test;

/**
 * SimpleKLALBServer and SimpleKLALBClient in one JVM on loopback, with an echo service as the
 * server's local address. The client's main reads klalbclient.ini from the working directory, so
 * the file is written there for the run and removed afterwards.
 */
class SimpleKLALBTest {

	private static ServerSocket echo;
	private static int bind, local;
	private static PipedOutputStream clientStdin;
	private static InputStream stdin;
	private static final File INI = new File("klalbclient.ini");

	@BeforeAll
	static void start() throws Exception {
		echo = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		Thread.ofVirtual().start(() -> {
			while (true) {
				try {
					Socket s = echo.accept();
					Thread.ofVirtual().start(() -> {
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
		bind = freePort();
		local = freePort();

		// server: its static fields and port methods, in place of kserver.ini and the console
		KLALBControllerConfigItem item = new KLALBControllerConfigItem("KLALBController");
		item.setTUNName(null);
		item.setDenyLineTableBroadcast(true);
		item.setDenyLineTableQuery(true);
		SimpleKLALBServer.kc = new KLALBController(item);
		SimpleKLALBServer.kc.registerToProxyTypeAs("KLALB");
		SimpleKLALBServer.sp = new ServerPropties() {
			private static final long serialVersionUID = 1L;

			@Override
			public void load() {
			}
		};
		SimpleKLALBServer.sp.setProperty("local", "127.0.0.1:" + echo.getLocalPort());
		SimpleKLALBServer.openPort("127.0.0.1:" + bind);
		SimpleKLALBServer.openLocalPort(SimpleKLALBServer.sp.getLocal());

		// client: its main, with klalbclient.ini and a console that stays silent
		assertFalse(INI.exists(), "a klalbclient.ini is already in the working directory");
		Files.writeString(INI.toPath(), "server=127.0.0.1:" + bind + "\nlocal=127.0.0.1:" + local + "\n");
		clientStdin = new PipedOutputStream();
		stdin = System.in;
		System.setIn(new PipedInputStream(clientStdin));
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
		if (clientStdin != null) {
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
			Thread w = Thread.ofVirtual().start(() -> {
				try {
					s.getOutputStream().write(out);
				} catch (IOException e) {
				}
			});
			new DataInputStream(s.getInputStream()).readFully(in);
			assertArrayEquals(out, in);
			w.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	@Test
	void bytesRoundTripThroughTheClientsLocalPortOverTheLink() throws Exception {
		// the client opens its local port once the server's virtual address has come back
		long deadline = System.currentTimeMillis() + 25000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", local)) {
				break;
			} catch (IOException e) {
				assertTrue(System.currentTimeMillis() < deadline, "the client never opened its local port");
				Thread.sleep(100);
			}
		}
		for (int i = 0; i < 3; i++) {
			roundTrip(local, 200000);
		}
		assertTrue(SimpleKLALBServer.kc.getLines().stream().anyMatch(KLALBRemoteLink.class::isInstance));
	}

	@Test
	void plainTcpOnTheBindPortIsRelayedToTheLocalService() throws Exception {
		roundTrip(bind, 100000);
	}
}
