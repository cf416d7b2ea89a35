/*
 * Represents the TCP window scale option, carrying a single data byte that holds the shift count.
 */
package org.zenrovel.cloud.network.tcp;

import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.NetworkPacket;

class TCPWindowScaleOption extends TCPOptionTLV {
	public static final int WINDOW_SCALE = 3;
	
    public TCPWindowScaleOption(ByteBuffer header) {
		super(header, true);
	}

	public TCPWindowScaleOption(int scaleFactor) {
		super(WINDOW_SCALE, true);
		setDataLength(1);
		ByteBuffer dataBuffer = NetworkPacket.bufferAllocator.allocate(1);
		// Only the low 8 bits are stored, e.g. 300 reads back as 44.
		dataBuffer.put((byte) scaleFactor);
		dataBuffer.flip();
		getData().put(dataBuffer);
	}

	public int getScaleFactor() {
		if (getData() != null && getData().remaining() >= 1) {
			ByteBuffer duplicate = getData().duplicate();
			// Masking returns 0 to 255 rather than a negative byte; an empty data buffer gives 0.
			return duplicate.get() & 0xFF;
		}
		return 0;
	}
}
