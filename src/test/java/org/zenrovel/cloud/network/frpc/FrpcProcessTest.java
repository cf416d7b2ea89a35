/*
 * Runs FrpcProcess with a base folder that holds only a symbolic link, named as the linux amd64
 * frpc file, to the script under stubs/frpc. Each test builds INI text with tcp tunnels from a
 * loopback local port to a remote port. The tests check that a client reaches the local service
 * through the remote port right after construction, and that destroy and failed starts leave only
 * the link in the folder. They also check that a taken remote port raises BindException and that a
 * later output line does not disturb the caller.
 */
package org.zenrovel.cloud.network.frpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs FrpcProcess against the frpc stand-in (stubs/frpc/frpc_linux_amd64) linked into a base folder. */
class FrpcProcessTest {

	@TempDir
	File base;

	@BeforeEach
	void linkStandIn() throws IOException {
		// The link target is resolved against the working directory, so the tests must run from
		// the project root.
		Files.createSymbolicLink(base.toPath().resolve("frpc_linux_amd64"),
				Path.of("stubs/frpc/frpc_linux_amd64").toAbsolutePath());
	}

	@AfterEach
	void unlink() throws IOException {
		Files.delete(base.toPath().resolve("frpc_linux_amd64")); // JUnit warns about links leaving the temp dir
	}

	private static String ini(int localPort, int remotePort) {
		return "[common]\nserver_addr = example.invalid\nserver_port = 7000\n[t]\ntype = tcp\nlocal_ip = 127.0.0.1\n"
				+ "local_port = " + localPort + "\nremote_port = " + remotePort + "\n";
	}

	@Test
	void startsTheTunnelAndDestroyRemovesTheConfig() throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (ServerSocket local = new ServerSocket(0, 50, lo); ServerSocket probe = new ServerSocket(0, 50, lo)) {
			// Binding and then closing a probe socket yields a free port number for the remote
			// side.
			int remote = probe.getLocalPort();
			probe.close();
			FrpcProcess p = new FrpcProcess(base, ini(local.getLocalPort(), remote));
			try (Socket c = new Socket(lo, remote)) {
				local.setSoTimeout(5000);
				// The accept shows that the connection to the remote port came through to the
				// local service; the 5 s timeout stops a hang.
				local.accept().close();
			} finally {
				p.destroy();
			}
			// After destroy, the config written for the process is gone and only the link is left.
			assertArrayEquals(new String[] { "frpc_linux_amd64" }, base.list());
		}
	}

	@Test
	void failsWhenTheRemotePortIsAlreadyUsed() throws IOException {
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Local port 1 is never reached: the remote port is already held by taken, so the
			// constructor throws BindException.
			assertThrows(BindException.class, () -> new FrpcProcess(base, ini(1, taken.getLocalPort())));
			// A failed start must also leave no config behind.
			assertArrayEquals(new String[] { "frpc_linux_amd64" }, base.list());
		}
	}

	@Test
	void aLaterProxyLineDoesNotInterruptTheCaller() throws Exception {
		try (ServerSocket local = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// two tunnels: the second "start proxy success" line comes 300 ms after the first
			String two = ini(local.getLocalPort(), 0) + "[u]\ntype = tcp\nlocal_ip = 127.0.0.1\nlocal_port = "
					+ local.getLocalPort() + "\nremote_port = 0\n";
			FrpcProcess p = new FrpcProcess(base, two);
			try {
				// Thread.sleep would throw InterruptedException if the second success line
				// interrupted this thread, and that would fail the test.
				Thread.sleep(1000);
			} finally {
				p.destroy();
			}
		}
	}
}
