/*
 * Holds one 48-byte postcard record in a single buffer and reads and writes each field at a fixed
 * absolute offset, so the buffer's position never affects the getters and setters. The
 * constructors allocate the buffer and optionally fill it, and writeToChannel and readFromChannel
 * move the whole record to or from a channel. The sequence and the timestamp base occupy the same
 * eight bytes, so setting one replaces the other.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.UUID;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.io.KNEChannels;

/**
 * Fixed-size (48 byte) postcard entry: SID, packet UUID, timestamp base,
 * timestamp delta, packet size and a reserved field.
 */
public class PostcardEntry extends NetworkPacket {

	public static final int POSTCARD_ENTRY_SIZE = 48;
	/**
	 * Backing store for all fields; its limit is kept at POSTCARD_ENTRY_SIZE so the whole record
	 * is visible.
	 */
	private ByteBuffer data;
	
	// Field offsets
	private static final int SID_OFFSET = 0;            // 16 bytes (128 bits)
	private static final int UUID_OFFSET = 16;          // 16 bytes (128 bits)
	private static final int SEQUENCE_OFFSET = 32;         // 8 bytes (64 bits), shares space with the timestamp base
	private static final int TIMESTAMP_BASE_OFFSET = 32; // 8 bytes (64 bits)
	private static final int TIMESTAMP_DELTA_OFFSET = 40; // 4 bytes (32 bits)
	private static final int PACKET_SIZE_OFFSET = 44;     // 2 bytes (16 bits)
	private static final int RESERVED_OFFSET = 46;        // 2 bytes (16 bits)

	
	/**
	 * Each setter writes at an absolute index, so the buffer position stays at 0; the reserved
	 * field is left as allocated.
	 */
	public PostcardEntry(IPv6Address sid, UUID uuid, long timestampBase, int timestampDelta, int packetSize) {
		// Allocate buffer for complete Postcard entry
		this.data = NetworkPacket.bufferAllocator.allocate(POSTCARD_ENTRY_SIZE);
		this.setSID(sid);
		this.setPacketUUID(uuid);
		setTimestampBase(timestampBase);
		setTimestampDelta(timestampDelta);
		setPacketSize(packetSize);
		data.limit(POSTCARD_ENTRY_SIZE);
	}

	/**
	 * Stores the address as two big-endian longs, high half first, filling bytes 0 to 15.
	 */
	public void setSID(IPv6Address sid) {
		data.putLong(SID_OFFSET, sid.getHigh());
		data.putLong(SID_OFFSET + 8, sid.getLow());
	}

	public IPv6Address getSID() {
		long high = data.getLong(SID_OFFSET);
		long low = data.getLong(SID_OFFSET + 8);
		return new IPv6Address(high, low);
	}

	
	/**
	 * Creates an empty record meant to be filled by readFromChannel or the setters.
	 */
	public PostcardEntry() {
		this.data =  NetworkPacket.bufferAllocator.allocate(POSTCARD_ENTRY_SIZE);
		this.data.limit(POSTCARD_ENTRY_SIZE);
	}
	@Override
	public long getTotalLength() {
		return POSTCARD_ENTRY_SIZE;
	}

	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		// Rewinding first makes the slice cover all 48 bytes even after earlier reads moved the
		// position; the slice is consumed, not data itself.
		data.position(0);
		data.limit(POSTCARD_ENTRY_SIZE);
		dto.write(data.slice());
	}

	@Override
	public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
		// The length argument is ignored; exactly 48 bytes are read, and flip leaves position 0
		// and limit 48 after a full read.
		data.clear();
		data.limit(POSTCARD_ENTRY_SIZE);
		KNEChannels.readFully(din, data);
		data.flip();
	}

	@Override
	protected boolean needEndPosition() {
		return false;
	}

	

	public void setPacketUUID(UUID uuid) {
		data.putLong(UUID_OFFSET, uuid.getMostSignificantBits());
		data.putLong(UUID_OFFSET + 8, uuid.getLeastSignificantBits());
	}

	public UUID getPacketUUID() {
		long mostSigBits = data.getLong(UUID_OFFSET);
		long leastSigBits = data.getLong(UUID_OFFSET + 8);
		return new UUID(mostSigBits, leastSigBits);
	}

	/**
	 * Writes to the same bytes as setTimestampBase, so it overwrites the timestamp base.
	 */
	public void setSequence(long sequence) {
		data.putLong(SEQUENCE_OFFSET, sequence);
	}

	public long getSequence() {
		return data.getLong(SEQUENCE_OFFSET);
	}

	public void setTimestampBase(long timestamp) {
		data.putLong(TIMESTAMP_BASE_OFFSET, timestamp);
	}

	public long getTimestampBase() {
		return data.getLong(TIMESTAMP_BASE_OFFSET);
	}

	public int getTimestampDelta() {
		return data.getInt(TIMESTAMP_DELTA_OFFSET);
	}

	public void setTimestampDelta(int delta) {
		data.putInt(TIMESTAMP_DELTA_OFFSET, delta);

	}

	/**
	 * The range check keeps the cast lossless: values above 65535 would otherwise be silently
	 * truncated.
	 */
	public void setPacketSize(int packetSize) {
		// Packet size is stored as an unsigned 16-bit value
		if (packetSize < 0 || packetSize > 65535) {
			throw new IllegalArgumentException("Packet size must be between 0 and 65535");
		}
		data.putShort(PACKET_SIZE_OFFSET, (short) packetSize);
	}

	/**
	 * The mask turns the signed short back into 0 to 65535: a stored 0xFFFF reads as -1 and
	 * becomes 65535.
	 */
	public int getPacketSize() {
		// Convert unsigned short to int properly
		return data.getShort(PACKET_SIZE_OFFSET) & 0xFFFF;
	}

	/**
	 * The char cast keeps only the low 16 bits, so 70000 is stored as 4464.
	 */
	public void setReserved(int reserved) {
		data.putChar(RESERVED_OFFSET, (char) reserved);
	}

	/**
	 * char is unsigned, so the result is always 0 to 65535 with no masking needed.
	 */
	public int getReserved() {
		return data.getChar(RESERVED_OFFSET);
	}

	public void clearReserved() {
		setReserved(0);
	}

	
	@Override
	public String toString() {
		// seq and time read the same eight bytes, so both show the same number.
		UUID uuid = getPacketUUID();
		return String.format("PostcardEntry[uuid=%s, seq=%d, time=%d, delta=%d, size=%d]",
				uuid.toString(), getSequence(), getTimestampBase(), getTimestampDelta(), getPacketSize());
	}

	/**
	 * Shifts the signed delta left by four bits, multiplying it by 16: a delta of 100 gives
	 * 1600.0.
	 */
	public double getTimestampDeltaLong() {
		long v = getTimestampDelta();
		return v << 4;
	}

}
