/*
 * Reads and writes a 32-bit jumbo length at the data buffer's current position through a
 * duplicate, so the position is left unchanged; the getter returns 0 if there is no data or fewer
 * than 4 bytes remain.
 */
package org.zenrovel.cloud.network.ipv6;

import java.nio.ByteBuffer;

class JumboPayloadHopByHopTLV extends IPv6HopByHopTLV {

	public JumboPayloadHopByHopTLV(ByteBuffer header, boolean isDefault) {
		super(header, isDefault);
	}

	public int getJumboLength() {
		if (this.getData() == null || this.getData().remaining() < 4) {
			return 0;
		}
		ByteBuffer duplicate = this.getData().duplicate();
		return duplicate.getInt();
	}

	public void setJumboLength(int length) {
		if (this.getData() == null) {
			return;
		}
		ByteBuffer duplicate = this.getData().duplicate();
		duplicate.putInt(length);
	}
}
