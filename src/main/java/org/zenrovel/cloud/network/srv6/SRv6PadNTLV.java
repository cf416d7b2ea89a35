/*
 * PadN option with type 4, the caller's padding length and no payload.
 */
package org.zenrovel.cloud.network.srv6;

public class SRv6PadNTLV extends SRv6TLV {

	public SRv6PadNTLV(int length) {
		super(4,length, null);
	}

	@Override
	public String toString() {
		return "PADN:" + getLength();
	}

}
