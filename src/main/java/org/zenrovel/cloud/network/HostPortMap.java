/*
 * Maps names to MultipurposeSocketAddress values, keeping insertion order.
 */
package org.zenrovel.cloud.network;

import java.util.LinkedHashMap;

public class HostPortMap extends LinkedHashMap<String, MultipurposeSocketAddress>{
	private static final long serialVersionUID = 1L;

	public MultipurposeSocketAddress putN$H(String hostPort) {
		// Splits on a literal $, so "a$b" maps key a to an address built from b.
		String [] ss=hostPort.split("\\$");
		return super.put(ss[0], new MultipurposeSocketAddress(ss[1]));
	}
}
