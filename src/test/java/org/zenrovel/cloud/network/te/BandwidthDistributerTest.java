/*
 * Checks max-min sharing. With 100 over three requests the share is about 33, so a's 10 is granted
 * and the remaining 90 splits into 45 each for b and c.
 */
package org.zenrovel.cloud.network.te;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BandwidthDistributerTest {

	@Test
	void splitsSharedLimitMaxMinFair() {
		BandwidthDistributer<String> bd = new BandwidthDistributer<>(100);
		Map<String, Long> told = new HashMap<>();
		bd.setDistUpdateConsumer(told::put);
		bd.setBandwidthRequest("a", 10);
		bd.setBandwidthRequest("b", 50);
		bd.setBandwidthRequest("c", 80);
		// 10 fits its share and is granted; b and c split the remaining 90
		assertEquals(Map.of("a", 10L, "b", 45L, "c", 45L), bd.getDistrmap());
		assertEquals(bd.getDistrmap(), told);

		// Setting a request to 0 is reported as 0 to the consumer and drops the key from the map,
		// so 100 splits 50/50.
		bd.setBandwidthRequest("a", 0);
		assertEquals(0L, told.get("a"));
		assertEquals(Map.of("b", 50L, "c", 50L), bd.getDistrmap());

		bd.setTotalBandwidth(200);
		assertEquals(Map.of("b", 50L, "c", 80L), bd.getDistrmap(), "surplus stays unused");
		// If d joined, b's 50 fits, and the remaining 150 over c and d gives 75 each, which caps c
		// below its 80.
		assertEquals(75L, bd.getMaxRequestableBandwidth("d"));
		assertThrows(IllegalArgumentException.class, () -> bd.setBandwidthRequest("b", -1));
	}
}
