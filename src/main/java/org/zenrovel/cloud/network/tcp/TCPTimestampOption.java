/*
 * Represents the TCP timestamp option. Its 8 data bytes hold a 32-bit timestamp value followed by
 * a 32-bit echo reply, which the getters read through a duplicate so the data buffer's position is
 * not moved.
 */
package org.zenrovel.cloud.network.tcp;

import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.NetworkPacket;

class TCPTimestampOption extends TCPOptionTLV {
	public static final int TIMESTAMP = 8;
	
    public TCPTimestampOption(ByteBuffer header) {
    	super(header, true);
	}

	public TCPTimestampOption(int tsValue, int tsEchoReply) {
		super(TIMESTAMP, true);
		setDataLength(8);
		ByteBuffer dataBuffer = NetworkPacket.bufferAllocator.allocate(8);
		dataBuffer.putInt(tsValue);
		dataBuffer.putInt(tsEchoReply);
		dataBuffer.flip();
		getData().put(dataBuffer);
	}

	/**
	 * Masking into a long reads the 32 bits as unsigned, e.g. an int of -1 given to the
	 * constructor reads back as 4294967295; fewer than 8 readable bytes give 0.
	 */
	public long getTimestampValue() {
		if (getData() != null && getData().remaining() >= 8) {
			ByteBuffer duplicate = getData().duplicate();
			return duplicate.getInt() & 0xFFFFFFFFL;
		}
		return 0;
	}

	public long getTimestampEchoReply() {
		if (getData() != null && getData().remaining() >= 8) {
			ByteBuffer duplicate = getData().duplicate();
			// The echo reply is the second 32-bit word, at offset 4 of the data.
			duplicate.position(4);
			return duplicate.getInt() & 0xFFFFFFFFL;
		}
		return 0;
	}
}
