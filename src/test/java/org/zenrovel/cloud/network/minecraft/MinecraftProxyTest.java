/*
 * Puts a DefaultMinecraftSocketBridgeFactory bridge between a front listening socket and a
 * MinecraftServerStandIn server on loopback, then checks what clients see through it. The
 * BeforeAll hook starts both listeners and an accept thread. For each front connection, that
 * thread opens a new connection to the server and bridges the two on their own thread. The tests
 * share these sockets, and closing them in AfterAll ends the accept thread through its
 * IOException. Status pings through the front must gain the klalb fields while keeping the
 * server's JSON, direct pings must lack them, and a login connection must pass byte for byte.
 */
package org.zenrovel.cloud.network.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.zenrovel.cloud.network.DefaultMinecraftSocketBridgeFactory;
import org.zenrovel.cloud.network.klalb.CONST;
import org.zenrovel.io.VarDataOutputStream;
import org.zenrovel.stubs.minecraft.MinecraftServerStandIn;

/** A front port bridged to the Minecraft server stand-in, as the KLALB Minecraft server does. */
@Timeout(20)
class MinecraftProxyTest {

	/**
	 * Static, so the BeforeAll and AfterAll hooks and every test share one pair of listeners.
	 */
	static ServerSocket standIn, front;
	static Inet6Address vaddr;

	@BeforeAll
	static void start() throws IOException {
		vaddr = (Inet6Address) InetAddress.getByName("fd00::1:2");
		standIn = MinecraftServerStandIn.start(0);
		front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The bridge is given the virtual address and port 23333, which the status test expects to
		// find in the reply.
		DefaultMinecraftSocketBridgeFactory f = new DefaultMinecraftSocketBridgeFactory(vaddr, 23333);
		new Thread(() -> {
			while (true) {
				try {
					Socket c = front.accept();
					Socket s = new Socket(InetAddress.getLoopbackAddress(), standIn.getLocalPort());
					f.createBridge(c, s).runAtNewThread("test bridge");
				} catch (IOException e) {
					// accept throws once stop closes front, and returning then ends the accept
					// loop instead of spinning on the closed socket.
					return;
				}
			}
		}).start();
	}

	@AfterAll
	static void stop() throws IOException {
		front.close();
		standIn.close();
	}

	@Test
	void statusThroughBridgeCarriesKlalbFieldsAndKeepsTheServersJson() throws IOException {
		// Pinging the front port goes through the bridge, so the klalb fields must appear here.
		MinecraftServerPinger p = new MinecraftServerPinger(MinecraftServerAddress.findAddress("127.0.0.1:" + front.getLocalPort()));
		assertEquals(CONST.klalbver, p.getKlalbversion());
		assertEquals(vaddr.getHostAddress(), p.getKlalbvaddr());
		assertEquals(23333, p.getKlalbvport());
		// The description text and the player maximum come from the server's own reply, which
		// shows the bridge adds fields without replacing the JSON.
		assertEquals("stand-in", p.getJson().getAsJsonObject("description").get("text").getAsString());
		assertEquals(20, p.getJson().getAsJsonObject("players").get("max").getAsInt());
	}

	@Test
	void serverWithoutKlalbGivesNoFields() throws IOException {
		// Pinging the server's port directly skips the bridge; the pinger reports no fields as
		// null and as -1 for the port.
		MinecraftServerPinger p = new MinecraftServerPinger(MinecraftServerAddress.findAddress("127.0.0.1:" + standIn.getLocalPort()));
		assertNull(p.getKlalbversion());
		assertEquals(-1, p.getKlalbvport());
	}

	@Test
	void afterLoginBytesPassUnchanged() throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), front.getLocalPort())) {
			// Next state 2 asks for login, after which the bridge must stop reading frames and
			// forward raw bytes.
			new MinecraftHandshakePacket(765, "localhost", 25565, 2).write(new VarDataOutputStream(s.getOutputStream()));
			// a frame that would be a status response, then bytes that are no frame at all
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			MinecraftStatusResponsePacket r = new MinecraftStatusResponsePacket();
			r.setJson("{}");
			r.write(new VarDataOutputStream(b));
			// Six 0xFF bytes form an over-long VarInt that any frame parser would reject. Getting
			// them back intact shows no frame parsing happens after login.
			b.write(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, 2, 3 });
			byte[] sent = b.toByteArray();
			s.getOutputStream().write(sent);
			// The test expects to read back exactly what it sent, so any change by the bridge in
			// either direction breaks the equality.
			assertArrayEquals(sent, s.getInputStream().readNBytes(sent.length));
		}
	}
}
