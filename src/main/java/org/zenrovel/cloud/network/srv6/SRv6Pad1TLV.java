/*
 * PAD1 option with type 0, length 0 and no payload.
 */
package org.zenrovel.cloud.network.srv6;

public class SRv6Pad1TLV extends SRv6TLV {

	public SRv6Pad1TLV() {
		super(0,0, null);
	}

	@Override
	public String toString() {
		return "PAD1";
	}

}
