/*
 * Reports two 64-bit speeds, up and down, in a 17-byte packet after the type byte.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

public class BWINFPacket extends KLALBPacket {

	public long getUpSpeed() {
		return klalbHeader.getLong(1);
	}

	public long getDownSpeed() {
		return klalbHeader.getLong(9);
	}

	@Override
	public long getTotalLength() {
		return super.getTotalLength();
	}

	public BWINFPacket(long upSpeed, long downSpeed) {
		super(BWINF, HEADER_LENGTH);
		// Up goes first, at offset 1, and down at 9, matching the getters.
		klalbHeader.putLong(upSpeed);
		klalbHeader.putLong(downSpeed);
	}

	public BWINFPacket(ByteBuffer bb) {
		super(bb, HEADER_LENGTH);
	}

	public String toString() {
		return " BWINF";
	}

	private static final int HEADER_LENGTH = 17;
}
