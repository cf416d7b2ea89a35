/*
 * PAD1 padding TLV, built either from the PAD1 type constant or around an existing header buffer.
 */
package org.zenrovel.cloud.network.srv6;

import java.nio.ByteBuffer;

public class PAD1SegmentRoutingTLV extends IPv6SegmentRoutingTLV {

	public PAD1SegmentRoutingTLV() {
		super(PAD1);
		
	}

	public PAD1SegmentRoutingTLV(ByteBuffer klalbHeader) {
		super(klalbHeader);
		
	}

	@Override
	public String toString() {
		return "PAD1SegmentRoutingTLV []";
	}

}
