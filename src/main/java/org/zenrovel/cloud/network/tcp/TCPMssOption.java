/*
 * TCP maximum segment size option, kind 2, carrying a two-byte value. It is built either from a
 * parsed header or from an int, and is read back as unsigned.
 */
package org.zenrovel.cloud.network.tcp;

import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.NetworkPacket;

class TCPMssOption extends TCPOptionTLV {
	public TCPMssOption(final ByteBuffer header) {
		super(header, true);
	}

	public TCPMssOption(final int mss) {
		super(MAXIMUM_SEGMENT_SIZE, true);
		setDataLength(2);
		final ByteBuffer dataBuffer = NetworkPacket.bufferAllocator.allocate(2);
		// The short cast keeps only the low 16 bits of mss.
		dataBuffer.putShort((short) mss);
		dataBuffer.flip();
		getData().put(dataBuffer);
	}

	public int getMssValue() {
		// Returns 0 when fewer than two data bytes are present.
		if ((getData() == null) || (getData().remaining() < 2)) {
			return 0;
		}
		final ByteBuffer duplicate = getData().duplicate();
		// Reading a duplicate leaves the data position untouched; the mask makes the value
		// unsigned, so a stored 65535 (short -1) reads back as 65535.
		return duplicate.getShort() & 0xffff;
	}

	public static final int MAXIMUM_SEGMENT_SIZE = 2;
}
