/*
 * Hop-by-hop padding option of the PAD1 type, built from scratch or from an existing header
 * buffer.
 */
package org.zenrovel.cloud.network.ipv6;

import java.nio.ByteBuffer;

public class Pad1HopByHopTLV extends IPv6HopByHopTLV {

	public Pad1HopByHopTLV() {
		super(PAD1);
	}

	public Pad1HopByHopTLV(ByteBuffer header) {
		super(header);
	}

	public String toString() {
		return "Pad1HopByHopTLV []";
	}

}
