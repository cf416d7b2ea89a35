/*
 * Registers the DETTCP socket type with a ProtocolDetectorServerSocketFactory, listens on a
 * loopback port and puts each accepted socket into a bounded queue. Each case connects, writes the
 * first bytes of one protocol and takes the accepted socket from the queue. It then checks the
 * stack that ProtocolDetectorSocket reports, that its peer address is the client's, that the
 * sniffed bytes can be read again, and that writes still reach the client.
 */
package org.zenrovel.cloud.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.Arguments;
import org.zenrovel.cloud.network.klalb.KLALBInputStream;
import org.zenrovel.cloud.network.klalb.KLALBOutputStream;

/**
 * A DETTCP listener on loopback, registered as SimpleKLALBServer does: each client's first bytes
 * give the detected stack, and the same bytes are read again by the consumer.
 */
@Timeout(20)
class ProtocolDetectionTest {

	private static SocketListener listener;
	/**
	 * add throws when the queue is full, so every case must take its own socket out; capacity 4
	 * leaves room.
	 */
	private static final BlockingQueue<Socket> accepted = new ArrayBlockingQueue<>(4);

	@BeforeAll
	static void listen() throws IOException {
		// The DETTCP entry is put in the register before the listener that names that type is
		// created.
		MultipurposeSocketAddress.getSocketTypeRegister().put("DETTCP",
				new SocketType(null, new ProtocolDetectorServerSocketFactory()));
		listener = new SocketListener(new MultipurposeSocketAddress("DETTCP", "127.0.0.1", 0));
		listener.setCon(accepted::add);
	}

	@AfterAll
	static void close() {
		listener.close();
	}

	static byte[] klalbHeader() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Whatever a KLALBOutputStream writes by the time it is closed with no payload is taken as
		// the opening bytes of a KLALB client.
		new KLALBOutputStream(b).close();
		return b.toByteArray();
	}

	static byte[] tlsHello() {
		byte[] b = new byte[64];
		b[0] = 0x16; // handshake record, TLS 1.0 record version, then a ClientHello
		b[1] = 0x03;
		b[2] = 0x01;
		// Bytes 3 and 4 are the record length, big-endian: 64 bytes minus the 5-byte record header
		// gives 59; everything after the handshake type byte stays zero.
		b[4] = 59;
		b[5] = 0x01;
		return b;
	}

	static List<Arguments> clients() throws IOException {
		return List.of(Arguments.of(klalbHeader(), "KLALB"),
				Arguments.of("SSH-2.0-OpenSSH_9.6\r\n".getBytes(StandardCharsets.US_ASCII), "SSH"),
				Arguments.of(tlsHello(), "HTTPS"),
				Arguments.of("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII), "HTTP"),
				Arguments.of("hello, who is there?\n".getBytes(StandardCharsets.US_ASCII), null));
	}

	@ParameterizedTest
	@MethodSource("clients")
	void detectsTheProtocolAndReplaysTheBytes(byte[] sent, String expected) throws Exception {
		try (Socket c = new Socket("127.0.0.1", listener.getServerSocket().getLocalPort())) {
			OutputStream o = c.getOutputStream();
			o.write(sent);
			o.flush();
			// The wait is capped at 5 s; null would mean the listener never handed a socket over,
			// which assertNotNull reports.
			Socket s = accepted.poll(5, TimeUnit.SECONDS);
			assertNotNull(s);
			try (s) {
				ProtocolDetectorSocket pds = assertInstanceOf(ProtocolDetectorSocket.class, s);
				// A null expectation means nothing matched, so the stack must be an empty list
				// rather than null.
				assertEquals(expected == null ? List.of() : List.of(new Protocol(expected)), pds.getProtocolStack());
				// The accepted socket's remote address must be the client's local address, not
				// that of an inner socket.
				assertEquals(c.getLocalSocketAddress(), pds.getRemoteSocketAddress());
				if ("KLALB".equals(expected)) {
					// the link's own reader accepts the replayed header
					new KLALBInputStream(pds.getInputStream());
				} else {
					// Every byte sent must be readable again, including the bytes the detector
					// consumed to decide.
					assertArrayEquals(sent, pds.getInputStream().readNBytes(sent.length));
				}
				// the accepted side still talks to the client
				pds.getOutputStream().write('!');
				assertEquals('!', c.getInputStream().read());
			}
		}
	}
}
