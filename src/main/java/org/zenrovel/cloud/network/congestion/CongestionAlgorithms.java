/*
 * Static registry of algorithm factories keyed by name, preloaded with BBR and Vegas2.
 */
package org.zenrovel.cloud.network.congestion;

import java.util.HashMap;
import java.util.Map;

public class CongestionAlgorithms {
	private static Map<String, CongestionAlgorithmFactory> regs = new HashMap<String, CongestionAlgorithmFactory>();
	static {
		register(new BBRCongestionAlgorithmFactory());
		register(new Vegas2CongestionAlgorithmFactory());
	}

	public static void register(CongestionAlgorithmFactory algorithm) {
		// Registering a name again replaces the earlier factory.
		regs.put(algorithm.getName(), algorithm);
	}

	public static CongestionAlgorithm get(String name) {
		// Each call returns a fresh instance. For an unknown name, regs.get returns null and the
		// call throws NullPointerException.
		return regs.get(name).create();
	}
}
