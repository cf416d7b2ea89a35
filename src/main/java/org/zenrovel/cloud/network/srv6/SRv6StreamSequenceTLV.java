/*
 * Reads and writes fields inside a type-7 TLV's value bytes in place, using the value array that
 * getValue() returns. A 16-bit reserved field sits in bytes 0–1 and a 64-bit sequence in bytes
 * 6–13, both big-endian.
 */
package org.zenrovel.cloud.network.srv6;

public class SRv6StreamSequenceTLV extends SRv6TLV {

	public SRv6StreamSequenceTLV() {
		// With no arguments the value is 22 zero bytes, so both fields read 0 until they are set.
		super(7, 22, new byte[22]);
	}
	public SRv6StreamSequenceTLV(int lengthQTLV,byte[] rawQTLV) {
		super(7,lengthQTLV, rawQTLV);
	}

	public int getReserved() {
		// The high byte comes first, and masking keeps the result in 0..65535; for example, bytes
		// 0x01 and 0x02 give 258.
		return (((getValue()[0] & 0xFF) << 8) | (getValue()[1] & 0xFF));
	}

	public void setReserved(int reserved) {
		getValue()[0]=(byte) (reserved >>> 8);
		getValue()[1]=(byte) (reserved >>> 0);
	}

	public long getSequence() {
		// Only byte 6 is left unmasked, because shifting it by 56 puts its sign bit at the top of
		// the long.
		return (
	((long) getValue()[6] << 56) +
    ((long) (getValue()[7] & 0xFF) << 48) +
    ((long) (getValue()[8] & 0xFF) << 40) +
    ((long) (getValue()[9] & 0xFF) << 32) +
    ((long) (getValue()[10] & 0xFF) << 24) +
    ((getValue()[11] & 0xFF) << 16) +
    ((getValue()[12] & 0xFF) <<  8) +
    ((getValue()[13] & 0xFF) <<  0));
	}

	public void setSequence(long sequence) {
		getValue()[6]=(byte) (sequence >>> 56);
		getValue()[7]=(byte) (sequence >>> 48);
		getValue()[8]=(byte) (sequence >>> 40);
		getValue()[9]=(byte) (sequence >>> 32);
		getValue()[10]=(byte) (sequence >>> 24);
		getValue()[11]=(byte) (sequence >>> 16);
		getValue()[12]=(byte) (sequence >>> 8);
		getValue()[13]=(byte) (sequence >>> 0);
	}

}
