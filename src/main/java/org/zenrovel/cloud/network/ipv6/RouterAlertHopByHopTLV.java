/*
 * Router alert hop-by-hop option whose two-byte alert value is read and written through a
 * duplicate of the data buffer.
 */
package org.zenrovel.cloud.network.ipv6;

import java.nio.ByteBuffer;

class RouterAlertHopByHopTLV extends IPv6HopByHopTLV {

	public RouterAlertHopByHopTLV(ByteBuffer header, boolean isDefault) {
		super(header,isDefault);
	}

	public short getAlertValue() {
		// Returns 0 when there is no data or fewer than two bytes remain.
		if (getData()==null || getData().remaining()<2){
			return 0;
		}else{
			// The duplicate reads at the data's current position without moving the original
			// buffer.
			final ByteBuffer duplicate = getData().duplicate();
			return duplicate.getShort();
		}
	}

	public void setAlertValue(short value) {
		if (getData()==null){
			return;
		}
		final ByteBuffer duplicate = getData().duplicate();
		duplicate.putShort(value);
	}

}
