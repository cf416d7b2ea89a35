/*
 * Runs SocketBridge and SocketChannelBridge, each on its own thread, between two loopback
 * connection pairs, and drives traffic from the outer ends. Each pair gives a client end and its
 * accepted server end. The bridge joins the server end of pair a to the client end of pair b, so
 * bytes written at a[0] come out at b[1] and replies travel back. The tests then end one side and
 * check how the bridge ends its thread and its sockets.
 */
package org.zenrovel.cloud.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class BridgeTest {

	/** Two connected loopback sockets: [client, server]. */
	private static Socket[] pair() throws IOException {
		// The client connects before accept and waits in the backlog of 1; only the listening
		// socket is closed on return, while both connected ends stay open.
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			Socket c = new Socket(ss.getInetAddress(), ss.getLocalPort());
			return new Socket[] { c, ss.accept() };
		}
	}

	private static SocketChannel[] channelPair() throws IOException {
		try (ServerSocketChannel ss = ServerSocketChannel.open()) {
			ss.bind(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0));
			SocketChannel c = SocketChannel.open(ss.getLocalAddress());
			return new SocketChannel[] { c, ss.accept() };
		}
	}

	@Test
	void socketBridgeCopiesBothWaysAndClosesWhenOneSideEnds() throws Exception {
		Socket[] a = pair(), b = pair();
		Thread t = new Thread(new SocketBridge(a[1], b[0]));
		t.start();
		a[0].getOutputStream().write("ping".getBytes());
		assertArrayEquals("ping".getBytes(), b[1].getInputStream().readNBytes(4));
		b[1].getOutputStream().write("pong!".getBytes());
		assertArrayEquals("pong!".getBytes(), a[0].getInputStream().readNBytes(5));
		a[0].close();
		// End of stream at b[1] shows that the close at a[0] was carried through the bridge to the
		// far side.
		assertEquals(-1, b[1].getInputStream().read());
		t.join(5000);
		assertFalse(t.isAlive());
		assertTrue(a[1].isClosed() && b[0].isClosed());
		b[1].close();
	}

	@Test
	void channelBridgePassesAHalfCloseAndKeepsTheOtherDirection() throws Exception {
		SocketChannel[] a = channelPair(), b = channelPair();
		Thread t = new Thread(new SocketChannelBridge(a[1], b[0]));
		t.start();
		a[0].write(ByteBuffer.wrap("request".getBytes()));
		a[0].shutdownOutput();
		ByteBuffer in = ByteBuffer.allocate(64);
		// The loop ends only when b[1] sees end of stream, so it requires the bridge to pass the
		// half close on while the other direction stays open.
		while (b[1].read(in) >= 0) {
		}
		assertEquals("request", new String(in.array(), 0, in.position()));
		b[1].write(ByteBuffer.wrap("reply".getBytes()));
		// Closing b[1] ends the second direction once the reply is sent; with both directions
		// done, the bridge thread is expected to finish within the join.
		b[1].close();
		in.clear();
		while (a[0].read(in) >= 0) {
		}
		assertEquals("reply", new String(in.array(), 0, in.position()));
		t.join(5000);
		assertFalse(t.isAlive());
		a[0].close();
	}
}
