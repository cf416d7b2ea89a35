/*
 * Variable-length hop-by-hop padding option, parsed from a header buffer or created with its data
 * buffer limited to dataLength bytes.
 */
package org.zenrovel.cloud.network.ipv6;

import java.nio.ByteBuffer;

public class PadNHopByHopTLV extends IPv6HopByHopTLV {

	public PadNHopByHopTLV(ByteBuffer header) {
		super(header);
	}

	public PadNHopByHopTLV(int dataLength) {
		super(PADN);
		getData().limit(dataLength);
	}

	public String toString() {
		return "PadNHopByHopTLV [getDataLength()=" + getDataLength() + "]";
	}

}
