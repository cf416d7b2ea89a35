/*
 * Runs virtual stream sockets entirely inside one KLALBController: a channel listens on a port of
 * the controller's own address, and a client channel connects to it. The tests cover bytes both
 * ways with end of stream after close, bind rules, many concurrent streams under the default flush
 * timer, and single-byte socket reads after the peer closes. Each test that shares the controller
 * from @BeforeAll uses its own port (4564, 4600, 4580), so they do not collide; the concurrent
 * test builds its own controller.
 */
package org.zenrovel.cloud.network.kltp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.klalb.KLALBControllerConfigItem;
import org.zenrovel.cloud.network.klalb.KLALBVirtualServerSocket;
import org.zenrovel.cloud.network.klalb.KLALBVirtualSocket;
import org.zenrovel.cloud.network.klalb.KLALBVirtualServerSocketChannel;
import org.zenrovel.cloud.network.klalb.KLALBVirtualSocketChannel;

class KLTPStreamTest {

	/**
	 * Loops because one read may return fewer bytes than asked; -1 before the buffer is full fails
	 * the test.
	 */
	private static String readExactly(SocketChannel ch, int n) throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(n);
		while (bb.hasRemaining()) {
			assertNotEquals(-1, ch.read(bb), "stream ended early");
		}
		return new String(bb.array(), StandardCharsets.UTF_8);
	}

	private static KLALBController ctl;

	@BeforeAll
	static void controller() {
		// no TUN, no multicast discovery: nothing leaves the process
		KLALBControllerConfigItem item = new KLALBControllerConfigItem("KLALBController");
		item.setTUNName(null);
		item.setDenyLineTableBroadcast(true);
		item.setDenyLineTableQuery(true);
		ctl = new KLALBController(item);
	}

	@Test
	void streamBetweenTwoVirtualPortsCarriesBytesBothWaysAndEndsOnClose() throws Exception {
		// "::0" is the wildcard; the port is bound on the controller's own address.
		ServerSocketChannel server = KLALBVirtualServerSocketChannel.open(ctl).bind(new InetSocketAddress("::0", 4564));
		CompletableFuture<SocketChannel> accepted = CompletableFuture.supplyAsync(() -> {
			try {
				return server.accept();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		SocketChannel client = KLALBVirtualSocketChannel.open(ctl);
		// The target is the controller's own address from getSelf, so the stream never leaves the
		// controller.
		client.connect(new InetSocketAddress(ctl.getSelf().getAddress().toInet6Address(), 4564));
		SocketChannel peer = accepted.get(10, TimeUnit.SECONDS);

		client.write(ByteBuffer.wrap("hello kltp".getBytes(StandardCharsets.UTF_8)));
		((KLALBVirtualSocketChannel) client).flush();
		assertEquals("hello kltp", readExactly(peer, 10));

		peer.write(ByteBuffer.wrap("and back".getBytes(StandardCharsets.UTF_8)));
		((KLALBVirtualSocketChannel) peer).flush();
		assertEquals("and back", readExactly(client, 8));

		client.close();
		// Closing the client must show up as end of stream on the peer.
		assertEquals(-1, peer.read(ByteBuffer.allocate(16)));
		peer.close();
		server.close();
	}

	@Test
	void bindRejectsATakenPortAndAnAddressOtherThanTheLocator() throws Exception {
		ServerSocketChannel first = KLALBVirtualServerSocketChannel.open(ctl).bind(new InetSocketAddress("::0", 4600));
		try {
			ServerSocketChannel second = KLALBVirtualServerSocketChannel.open(ctl);
			assertThrows(BindException.class, () -> second.bind(new InetSocketAddress("::0", 4600)));
			SocketChannel foreign = KLALBVirtualSocketChannel.open(ctl);
			// Binding to an address other than the controller's own is refused.
			assertThrows(BindException.class, () -> foreign.bind(new InetSocketAddress("2486:9::1", 0)));
		} finally {
			first.close();
		}
	}

	@Test
	void concurrentStreamsWithTheDefaultNagleDelayConnectAndArriveIntact() throws Exception {
		// no config item: the 2 ns flush timer; more streams than the controller has timer threads
		KLALBController c = new KLALBController(false);
		// Four more streams than processors.
		int n = Runtime.getRuntime().availableProcessors() + 4;
		byte[] data = new byte[256 * 1024];
		new Random(7).nextBytes(data);
		ServerSocketChannel server = KLALBVirtualServerSocketChannel.open(c).bind(new InetSocketAddress("::0", 4570));
		ExecutorService pool = Executors.newCachedThreadPool();
		try {
			List<CompletableFuture<?>> all = new ArrayList<>();
			// Each round queues one acceptor and one writer on a cached pool, so all accepts and
			// connects can be in flight at once.
			for (int i = 0; i < n; i++) {
				all.add(CompletableFuture.runAsync(() -> {
					try (SocketChannel peer = server.accept()) {
						ByteBuffer bb = ByteBuffer.allocate(data.length);
						// Reads until the buffer is full or the stream ends; a short stream then
						// fails the array comparison.
						while (bb.hasRemaining() && peer.read(bb) != -1) {
						}
						assertArrayEquals(data, bb.array());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}, pool));
				all.add(CompletableFuture.runAsync(() -> {
					try (SocketChannel client = KLALBVirtualSocketChannel.open(c)) {
						client.connect(new InetSocketAddress(c.getSelf().getAddress().toInet6Address(), 4570));
						// No explicit flush: the written data must still arrive, with the close in
						// try-with-resources following it.
						client.write(ByteBuffer.wrap(data));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}, pool));
			}
			// Any task's exception surfaces here through get, and everything must finish within 8
			// s.
			CompletableFuture.allOf(all.toArray(CompletableFuture[]::new)).get(8, TimeUnit.SECONDS);
		} finally {
			// shutdownNow interrupts any task still blocked after a failure or timeout.
			pool.shutdownNow();
			server.close();
		}
	}

	@Test
	void singleByteReadsKeepReturningMinusOneOnceThePeerHasClosed() throws Exception {
		KLALBVirtualServerSocket server = new KLALBVirtualServerSocket(ctl, 4580);
		CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> {
			try {
				return server.accept();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Socket client = new KLALBVirtualSocket(ctl, ctl.getSelf().getAddress().toInet6Address(), 4580);
		try (Socket peer = accepted.get(10, TimeUnit.SECONDS)) {
			client.getOutputStream().write(7);
			// The client closes right after one byte, so the byte and the end of stream arrive
			// together.
			client.close();
			InputStream in = peer.getInputStream();
			// A preemptive timeout turns a read that blocks into a failure instead of a hang;
			// after the byte, every further read must return -1.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				assertEquals(7, in.read());
				assertEquals(-1, in.read());
				assertEquals(-1, in.read());
			});
		} finally {
			server.close();
		}
	}
}
