/*
 * Builds route-cost suppliers that are evaluated lazily: each get() reads the link state, the
 * monitor's delay and jitter, and the current RTO at that moment, so one supplier tracks a link
 * over time.
 */
package org.zenrovel.cloud.network.monitor;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Route costs in ns; lower is better. Costs of several hops are summed, so the cost of a link that
 * is not up stays far below Long.MAX_VALUE.
 */
public class CostSupplierFactory {

	/**
	 * Cost of a link that is not up.
	 */
	public static final long UNREACHABLE_COST = Long.MAX_VALUE / 4;

	/**
	 * The expected one-way delay: the outgoing delay plus its jitter, plus the retransmission
	 * timeout weighted by the chance that the link loses the packet (1 - reliability).
	 */
	public static Supplier<Long> expectedDelaySupplier(DelayMonitorData monitor, LinkStatus status, LongSupplier rto) {
		return () -> {
			if (status.getState() != LinkStatus.UP) {
				// UNREACHABLE_COST is a quarter of Long.MAX_VALUE, so four of them still sum
				// without overflowing a long.
				return UNREACHABLE_COST;
			}
			// Example: an outgoing delay of 20 ms, jitter of 5 ms, reliability 0.9 and an RTO of
			// 200 ms give 20 + 5 + 20 = 45 ms, all in ns. A reliability of 1 adds nothing, and the
			// cast drops fractional nanoseconds.
			return monitor.getOutDelay() + monitor.getOutJitter()
					+ (long) ((1 - status.getReliability()) * rto.getAsLong());
		};
	}
}
