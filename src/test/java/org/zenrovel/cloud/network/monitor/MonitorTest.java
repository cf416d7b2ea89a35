/*
 * Feeds ArrayListTimestampMonitor and SpeedAndTrafficAndDelayMonitorDataImpl known timestamps,
 * sizes and delays, then checks the figures they derive, and checks the route cost from
 * CostSupplierFactory. Times are nanoseconds wrapped in Long128 by at, with S as one second. Every
 * query passes its own reference time, so the results do not depend on the real clock behind
 * HighAccuracyClock.SYSTEM_CLOCK.
 */
package org.zenrovel.cloud.network.monitor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.math.Long128;

class MonitorTest {

	private static final long S = 1_000_000_000L;

	private static Long128 at(long ns) {
		return Long128.valueOf(ns);
	}

	@Test
	void speedAndDelayFromKnownTimestamps() {
		ArrayListTimestampMonitor<String> m = new ArrayListTimestampMonitor<>(HighAccuracyClock.SYSTEM_CLOCK, "m", 100, 5 * S);
		m.recordPacket("a", at(10 * S), 1, 1000);
		m.recordPacket("a", at(11 * S), 2, 3000, 40_000_000L);
		m.recordPacket("a", at(12 * S), 1, 500);
		// recorded late, but older than the 40 ms entry: the newest delay stays 40 ms
		m.recordPacket("a", at(S / 2 * 21), 0, 0, 90_000_000L);
		m.recordPacket("a", at(13 * S), 1, 1500);

		// window [11 s, 13 s]: both ends inclusive
		assertEquals(5000, m.calculateDataVolume(at(13 * S), 2 * S));
		assertEquals(2500, m.calculateBandwidth(at(13 * S), 2 * S));
		assertEquals(2, m.calculatePacketRate(at(13 * S), 2 * S));
		// The window [10 s, 12 s] holds packet counts 1 + 2 + 0 + 1 = 4, the earliest entry at 10
		// s and the latest at 12 s.
		TrafficStats ts = m.calculateTrafficStats(at(12 * S), 2 * S);
		assertEquals(4, ts.packetCount);
		assertEquals(at(10 * S), ts.earliestTimestamp);
		assertEquals(at(12 * S), ts.latestTimestamp);
		assertEquals(40_000_000L, m.getRecentDelay());

		// keep [12 s, 14 s]: the 40 ms entry goes, and with it the delay; lifetime totals stay
		m.cleanup(at(14 * S), 2 * S);
		assertEquals(2, m.getEntryCount());
		assertEquals(0, m.getRecentDelay());
		assertNull(m.getRecentDelayEntry());
		// The lifetime totals are 1000 + 3000 + 0 + 500 + 1500 = 6000 bytes and 1 + 2 + 0 + 1 + 1
		// = 5 packets.
		assertEquals(6000, m.getTotalDataSize());
		assertEquals(5, m.getTotalPackets());
	}

	@Test
	void delayMonitorAveragesSamplesAndSplitsTheRoundTrip() {
		HighAccuracyClock clk = HighAccuracyClock.SYSTEM_CLOCK;
		SpeedAndTrafficAndDelayMonitorDataImpl d = new SpeedAndTrafficAndDelayMonitorDataImpl(
				new ArrayListTimestampMonitor<UUID>(clk, "up", 100, 5 * S),
				new ArrayListTimestampMonitor<UUID>(clk, "down", 100, 5 * S));
		d.recordUploadDelay(10_000_000L);
		d.recordUploadDelay(14_000_000L);
		d.recordUploadDelay(12_000_000L);
		d.recordDownloadDelay(5_000_000L);
		d.update();
		// The mean of 10, 14 and 12 ms is 12 ms. The latency is the sum of the one-way delays, 12
		// + 5 = 17 ms.
		assertEquals(12_000_000L, d.getOutDelay());
		assertEquals(5_000_000L, d.getInDelay());
		assertEquals(17_000_000L, d.getLatency());
		// mean step of 10, 14, 12 ms is 3 ms; one download sample has none
		assertEquals(3_000_000L, d.getOutJitter());
		assertEquals(3_000_000L, d.getTotalJitter());

		// Splitting an odd latency of 31 gives 15 to the outbound side and the remaining 16 to the
		// inbound side.
		d.setLatency(31);
		assertEquals(15, d.getOutDelay());
		assertEquals(16, d.getInDelay());
	}

	@Test
	void routeCostGrowsWithDelayAndLossAndIsBoundedWhenDown() {
		SpeedAndTrafficAndDelayMonitorDataImpl d = new SpeedAndTrafficAndDelayMonitorDataImpl(HighAccuracyClock.SYSTEM_CLOCK);
		d.setOutDelay(20_000_000L);
		LinkStatus st = new LinkStatus();
		// The cost is built from these delays, the link state and a fixed 1 s RTO.
		var cost = CostSupplierFactory.expectedDelaySupplier(d, st, () -> 1_000_000_000L);
		assertEquals(CostSupplierFactory.UNREACHABLE_COST, cost.get());
		// A down link costs UNREACHABLE_COST, which is small enough that adding it over three hops
		// stays positive instead of wrapping.
		assertTrue(cost.get() * 3 > 0, "summed costs of a few hops must not overflow");
		st.setState(LinkStatus.UP);
		// reliability is still 0: the whole RTO is expected on top of the delay
		assertEquals(1_020_000_000L, cost.get());
		st.updateReliability();
		// After updateReliability the expected RTO share drops, so the cost must fall below the
		// unreliable figure.
		assertTrue(cost.get() < 1_020_000_000L);
	}
}
