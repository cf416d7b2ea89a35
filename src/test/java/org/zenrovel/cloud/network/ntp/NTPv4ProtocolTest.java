/*
 * Tests NTP time transfer between NTPContext instances over loopback UDP, and the NTPv4Packet
 * encoding. The first test lets NTPv4Protocol pull a clock onto a peer set 3 s ahead. The second
 * hands NTPContext a built reply with four known timestamps and checks the root delay, stratum and
 * applied step against worked figures. The third checks parsing of extension fields and MACs.
 * NTPTimestamps converts between nanoseconds and 128-bit or 64-bit NTP values throughout.
 */
package org.zenrovel.cloud.network.ntp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.clock.NTPTimestamps;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.io.KNEChannels;
import org.zenrovel.math.Long128;

class NTPv4ProtocolTest {

	/**
	 * The two clocks are read one after the other, so the gap also includes the short time between
	 * the two reads.
	 */
	private static long gapNanos(NTPContext a, NTPContext b) {
		return Math.abs(a.getClock().getCurrentTimeNanos().subtract(b.getClock().getCurrentTimeNanos()).longValue());
	}

	/** The clock's reading less System.nanoTime(): changes only when the clock is stepped or slewed. */
	private static long sinceNanoTime(HighAccuracyClock clock) {
		return clock.getCurrentTimeNanos().longValue() - System.nanoTime();
	}

	private static Long128 millisNtp(long ms) {
		// This converts an interval, so it adds no epoch offset and can be added to a timestamp.
		return NTPTimestamps.nanosToNtp128BitTimeInterval(Long128.valueOf(ms * 1_000_000L));
	}

	@Test
	void symmetricPeerStepsToTheServersTime() throws Exception {
		// A is synced to the system and then set 3 s ahead; B, synced to the system too, takes A as its peer
		NTPContext a = new NTPContext(new HighAccuracyClock());
		a.syncToSystem();
		// Steps A's clock forward by 3 s after it has synced to the system.
		a.getClock().adjustClock(Long128.valueOf(3_000_000_000L));
		int port;
		// The port is found by binding 0 and then freed so pa can bind it, and B's peer entry can
		// name it too.
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		NTPv4Protocol pa = new NTPv4Protocol(a, new MultipurposeSocketAddress("{UDP}127.0.0.1:" + port));
		NTPContext b = new NTPContext(new HighAccuracyClock());
		b.syncToSystem();
		NTPv4Protocol pb = new NTPv4Protocol(b, new MultipurposeSocketAddress("{UDP}127.0.0.1:0"));
		try {
			// This precondition confirms the 3 s step took effect before B starts syncing.
			assertTrue(gapNanos(a, b) > 2_900_000_000L);
			pb.getPeers().add(new NTPv4Protocol.NTPPeer("{UDP}127.0.0.1:" + port, 1));
			long end = System.nanoTime() + 6_000_000_000L;
			// Polls every 50 ms for up to 6 s until B is within 2 ms of A.
			while (gapNanos(a, b) > 2_000_000L && System.nanoTime() < end)
				Thread.sleep(50);
			assertTrue(gapNanos(a, b) <= 2_000_000L, "B is " + gapNanos(a, b) + " ns off A");
		} finally {
			// The protocols are closed before their contexts, in the reverse order of creation.
			pb.close();
			pa.close();
			b.close();
			a.close();
		}
	}

	@Test
	void rootDelayAndOffsetComeFromTheFourTimestamps() throws Exception {
		NTPContext b = new NTPContext(new HighAccuracyClock());
		b.syncToSystem();
		b.close(); // its send thread does one round: it clears the replies now and merges after about 1 s
		NTPv4Protocol pb = new NTPv4Protocol(b, new MultipurposeSocketAddress("{UDP}127.0.0.1:0"));
		// Nothing at this peer is expected to answer; the test hands the reply in directly through
		// putPacket.
		MultipurposeSocketAddress peer = new MultipurposeSocketAddress("{UDP}127.0.0.1:9");
		pb.getPeers().add(new NTPv4Protocol.NTPPeer(peer, 1));
		try {
			// Waiting lets the send thread clear its replies before the injected reply arrives, so
			// the reply is not wiped out.
			Thread.sleep(100);
			HighAccuracyClock clock = b.getClock();
			NTPv4Packet reply = new NTPv4Packet(clock);
			reply.setMode(2);
			reply.setStratum(1);
			reply.setLeapIndicator(0);
			// A root delay of 0x100 is in units of 2^-16 s, so 256 / 65536 s, about 3.9 ms.
			reply.setRootDelay(0x100);
			// Records the clock's distance from System.nanoTime before any step, so the step can
			// be measured as the change in that distance.
			long before = sinceNanoTime(clock);
			// sent 40 ms ago (T1); the peer, 3 s ahead, took 10 ms to get it (T2) and answered 5 ms later (T3)
			Long128 t1 = clock.getCurrentTimeNTP128().subtract(millisNtp(40));
			reply.setOriginateTimestamp64(NTPTimestamps.ntp128To64(t1));
			// T2 = T1 + 3010 ms and T3 = T1 + 3015 ms.
			reply.setReceiveTimestamp64(NTPTimestamps.ntp128To64(t1.add(millisNtp(3010))));
			reply.setTransmitTimestamp64(NTPTimestamps.ntp128To64(t1.add(millisNtp(3015))));
			ByteBuffer wire = ByteBuffer.allocate(NTPv4Packet.BASE_HEADER_LENGTH);
			reply.writeToChannel(KNEChannels.newWritableChannel(wire));
			wire.flip();
			NTPv4Packet received = new NTPv4Packet(clock);
			received.readFromChannel(KNEChannels.newReadableChannel(wire), wire.limit()); // T4 = now
			// T4 came this many ns after T1 + 40 ms, the time the test itself took
			long late = NTPTimestamps.ntp128BitToNanosInterval(received.getDestinationTimestamp128().subtract(t1)).longValue() - 40_000_000L;
			b.putPacket(received, peer);
			b.mergeAndApply();
			// delay (T4-T1)-(T3-T2) = 35 ms + late, in 2^-16 s on top of the peer's 0x100
			assertEquals(0x100 + (35_000_000L + late) * 65536 / 1_000_000_000L, b.getRootDelay(), 1);
			// The stratum is one more than the peer's 1.
			assertEquals(2, b.getStratum());
			// offset ((T2-T1)+(T3-T4))/2 = 2.9925 s - late/2, stepped at the first sync
			assertEquals(2_992_500_000L - late / 2, sinceNanoTime(clock) - before, 1_000_000L);
		} finally {
			pb.close();
		}
	}

	@Test
	void extensionFieldBeforeTheMacAndA24OctetMacAreParsed() throws Exception {
		HighAccuracyClock clock = new HighAccuracyClock();
		NTPv4Packet p = new NTPv4Packet(clock);
		p.addExtensionField(new NTPv4Packet.ExtensionField(new byte[24])); // 28 octets
		NTPv4Packet.AuthenticationField mac = new NTPv4Packet.AuthenticationField();
		mac.setKeyIdentifier(7);
		p.setAuthField(mac);
		// The buffer is sized exactly for the header, the 28-octet field and the 24-octet MAC, so
		// nothing extra is read.
		ByteBuffer wire = ByteBuffer.allocate(NTPv4Packet.BASE_HEADER_LENGTH + 28 + 24);
		p.writeToChannel(KNEChannels.newWritableChannel(wire));
		wire.flip();
		NTPv4Packet r = new NTPv4Packet(clock);
		r.readFromChannel(KNEChannels.newReadableChannel(wire), wire.limit());
		assertEquals(1, r.getExtensionFields().size());
		assertEquals(7, r.getAuthField().getKeyIdentifier());

		// header and a SHA-1 MAC: key id 7 and a 20-octet digest, no extension field
		wire.clear();
		new NTPv4Packet(clock).writeToChannel(KNEChannels.newWritableChannel(wire));
		// The key identifier and the 20 zero bytes go right after the header, in the 24 octets the
		// buffer left after the header.
		wire.putInt(7).put(new byte[20]).flip();
		r.readFromChannel(KNEChannels.newReadableChannel(wire), wire.limit());
		assertTrue(r.getExtensionFields().isEmpty());
		assertEquals(7, r.getAuthField().getKeyIdentifier());
	}
}
