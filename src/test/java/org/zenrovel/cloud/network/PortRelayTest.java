/*
 * Starts one PortRelay over a HostPortMap that maps SSH, HTTP and DEFAULT to loopback echo
 * services, then checks for each client which service answered, using the name prefix in the
 * reply. The relay and the services are set up once and shared by all cases. Each case writes its
 * first bytes and reads back exactly the prefix followed by those bytes.
 */
package org.zenrovel.cloud.network;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * One PortRelay port in front of loopback services for SSH, HTTP and DEFAULT; each service answers
 * with its name and then echoes what the client sent.
 */
@Timeout(20)
class PortRelayTest {

	private static int port;

	@BeforeAll
	static void relay() throws IOException {
		HostPortMap map = new HostPortMap();
		for (String name : new String[] { "SSH", "HTTP", "DEFAULT" }) {
			// Each entry is the service name, a dollar sign, and the host:port of that service's
			// loopback listener.
			map.putN$H(name + "$127.0.0.1:" + service(name));
		}
		// The relay is given a fixed port number, so a free one is found by binding a loopback
		// socket and releasing it at once.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		new PortRelay(port, map).start();
	}

	private static int service(String name) throws IOException {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread.ofVirtual().start(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					Thread.ofVirtual().start(() -> {
						try (s) {
							s.getOutputStream().write((name + ":").getBytes(US_ASCII));
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (IOException e) {
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
		return ss.getLocalPort();
	}

	@ParameterizedTest
	@CsvSource({ "'SSH-2.0-OpenSSH_9.6', SSH", "'GET / HTTP/1.1', HTTP",
			// detected as KLALB, which has no entry
			"'KLALB header', DEFAULT",
			// not detected
			"'hello, who is there?', DEFAULT" })
	void relaysEachClientToItsService(String sent, String service) throws IOException {
		try (Socket c = new Socket(InetAddress.getLoopbackAddress(), port)) {
			c.setSoTimeout(5000);
			c.getOutputStream().write(sent.getBytes(US_ASCII));
			String expected = service + ":" + sent;
			// readNBytes blocks until the full expected length arrives; the 5 s socket timeout
			// stops a case whose bytes never come back.
			assertEquals(expected, new String(c.getInputStream().readNBytes(expected.length()), US_ASCII));
		}
	}
}
