/*
 * Lays out a 6-byte passport option: bytes 0–1 are an unsigned 16-bit packet size written high
 * byte first, and bytes 2–5 are a 32-bit timestamp offset. The building constructor sets the data
 * limit to 6, which marks the end of the offset.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class KLALBPassportHopByHopTLV extends IPv6HopByHopTLV {

	public KLALBPassportHopByHopTLV(ByteBuffer buffer) {
		super(buffer);
	}

	public KLALBPassportHopByHopTLV(int packetSize, int timestampOffset) {
		super(KLALB_PASSPORT);
		this.setPacketSize(packetSize);
		this.setTimestampOffset(timestampOffset);
		this.getData().limit(6);
	}

	public String toString() {
		return new StringBuilder("KLALBPassportHopByHopTLV [packetLength=").append(getPacketSize())
				.append(", timestampOffset=").append(getTimestampOffset()).append("]").toString();
	}

	public void setPacketSize(int packetSize) {
		// The range check matches the two bytes available; for example, 1500 is stored as 0x05
		// followed by 0xDC.
		if (packetSize < 0 || packetSize > 65535) {
			throw new IllegalArgumentException("Packet length must be between 0 and 65535");
		}
		this.getData().put(0, (byte) ((packetSize >> 8) & 0xFF));
		this.getData().put(1, (byte) (packetSize & 0xFF));
	}

	public int getPacketSize() {
		return (this.getData().get(0) & 0xFF) << 8 | (this.getData().get(1) & 0xFF);
	}

	public void setTimestampOffset(int timestampOffset) {
		this.getData().putInt(2, timestampOffset);
	}

	public int getTimestampOffset() {
		return this.getData().getInt(2);
	}

	public void writeToChannel(WritableByteChannel dto) throws IOException {
		super.writeToChannel(dto);
	}

	public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
		super.readFromChannel(din, length);
	}

	/**
	 * Shifts left by 4 (multiplies by 16) after widening to long, so it cannot overflow: an offset
	 * of 3 gives 48, and 2147483647 gives 34359738352.
	 */
	public long getTimestampOffsetLong() {
		return (long) this.getTimestampOffset() << 4;
	}
}
