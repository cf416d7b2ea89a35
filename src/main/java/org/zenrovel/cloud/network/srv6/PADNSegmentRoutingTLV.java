/*
 * Wraps an existing TLV buffer, or creates a PADN-type TLV whose data is limited to dataLength
 * bytes.
 */
package org.zenrovel.cloud.network.srv6;

import java.nio.ByteBuffer;

public class PADNSegmentRoutingTLV extends IPv6SegmentRoutingTLV {

	public PADNSegmentRoutingTLV(ByteBuffer klalbHeader) {
		super(klalbHeader);

	}

	public PADNSegmentRoutingTLV(int dataLength) {
		super(PADN);
		getData().limit(dataLength);
	}

}
