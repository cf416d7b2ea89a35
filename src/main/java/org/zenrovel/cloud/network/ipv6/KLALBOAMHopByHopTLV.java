/*
 * Lays out an OAM option over the TLV data buffer using absolute indexes: byte 0 is the version, 1
 * the flags, 2 the initial hops, 3–5 are zeroed, 6–13 and 14–21 hold the UUID's high and low
 * halves, and 22–29 the timestamp. Setters cut ints to one byte, and getters mask back to 0–255.
 * The flags byte is a bitmask of three bits that the boolean accessors read and toggle. The two
 * building constructors write the same fields; one takes the flags as an int, the other as three
 * booleans.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.UUID;

public class KLALBOAMHopByHopTLV extends IPv6HopByHopTLV {

	/**
	 * Single-bit masks that can be combined; for example, flags 3 means record-passport plus
	 * postcard-to-source.
	 */
	public static final int FLAG_RECORD_PASSPORT = 1;
	public static final int FLAG_POSTCARD_TO_SOURCE = 2;
	public static final int FLAG_POSTCARD_TO_PREV_HOP = 4;

	public KLALBOAMHopByHopTLV(ByteBuffer klalbHeader) {
		super(klalbHeader);
	}

	public String toString() {
		return new StringBuilder("KLALBOAMHopByHopTLV [getVersion()=").append(getVersion()).append(", getFlags()=")
				.append(getFlags()).append(", getInitialHops()=").append(getInitialHops()).append(", getUUID()=")
				.append(getUUID()).append(", isRecordPassport()=").append(isRecordPassport())
				.append(", isPostcardToSource()=").append(isPostcardToSource()).append(", isPostcardToPreviousHop()=")
				.append(isPostcardToPreviousHop()).append("]").toString();
	}

	public KLALBOAMHopByHopTLV(int version, int flags, int initialHops, UUID uuid, long timestamp) {
		super(KLALB_OAM);
		this.setVersion(version);
		this.setFlags(flags);
		this.setInitialHops(initialHops);
		// Bytes 3–5 hold no field and are explicitly zeroed.
		this.getData().put(3, (byte) 0);
		this.getData().put(4, (byte) 0);
		this.getData().put(5, (byte) 0);
		this.setUUID(uuid);
		this.setTimestamp(timestamp);
		// 30 is where the timestamp ends: 6 header bytes, 16 UUID bytes and 8 timestamp bytes.
		this.getData().limit(30);
	}

	public KLALBOAMHopByHopTLV(int version, int initialHops, boolean recordPassport, boolean postcardToSource,
			boolean postcardToPreviousHop, UUID uuid, long timestamp) {
		super(KLALB_OAM);
		this.setVersion(version);
		this.setInitialHops(initialHops);
		int flags = 0;
		if (recordPassport) {
			flags |= FLAG_RECORD_PASSPORT;
		}
		if (postcardToSource) {
			flags |= FLAG_POSTCARD_TO_SOURCE;
		}
		if (postcardToPreviousHop) {
			flags |= FLAG_POSTCARD_TO_PREV_HOP;
		}
		this.setFlags(flags);
		this.getData().put(3, (byte) 0);
		this.getData().put(4, (byte) 0);
		this.getData().put(5, (byte) 0);
		this.setUUID(uuid);
		this.setTimestamp(timestamp);
		this.getData().limit(30);
	}

	public int getVersion() {
		// Masking makes a stored byte 0xC8 read as 200 and not -56.
		return this.getData().get(0) & 0xFF;
	}

	public void setVersion(int version) {
		this.getData().put(0, (byte) version);
	}

	public int getFlags() {
		return this.getData().get(1) & 0xFF;
	}

	public void setFlags(int flags) {
		this.getData().put(1, (byte) flags);
	}

	public int getInitialHops() {
		return this.getData().get(2) & 0xFF;
	}

	public void setInitialHops(int initialHops) {
		this.getData().put(2, (byte) initialHops);
	}

	public void setUUID(UUID uuid) {
		// A null uuid throws NullPointerException; both halves are written with absolute putLong
		// in the buffer's byte order.
		this.getData().putLong(6, uuid.getMostSignificantBits());
		this.getData().putLong(14, uuid.getLeastSignificantBits());
	}

	public UUID getUUID() {
		return new UUID(this.getData().getLong(6), this.getData().getLong(14));
	}

	public long getTimestamp() {
		return this.getData().getLong(22);
	}

	public void setTimestamp(long sequence) {
		this.getData().putLong(22, sequence);
	}

	public boolean isRecordPassport() {
		if ((this.getFlags() & FLAG_RECORD_PASSPORT) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setRecordPassport(boolean enabled) {
		// Read-modify-write of the flags byte; with flags 5, disabling the passport bit leaves 4.
		int flags = this.getFlags();
		if (enabled) {
			flags |= FLAG_RECORD_PASSPORT;
		} else {
			flags &= ~FLAG_RECORD_PASSPORT;
		}
		this.setFlags(flags);
	}

	public boolean isPostcardToSource() {
		if ((this.getFlags() & FLAG_POSTCARD_TO_SOURCE) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setPostcardToSource(boolean enabled) {
		int flags = this.getFlags();
		if (enabled) {
			flags |= FLAG_POSTCARD_TO_SOURCE;
		} else {
			flags &= ~FLAG_POSTCARD_TO_SOURCE;
		}
		this.setFlags(flags);
	}

	public boolean isPostcardToPreviousHop() {
		if ((this.getFlags() & FLAG_POSTCARD_TO_PREV_HOP) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setPostcardToPreviousHop(boolean enabled) {
		int flags = this.getFlags();
		if (enabled) {
			flags |= FLAG_POSTCARD_TO_PREV_HOP;
		} else {
			flags &= ~FLAG_POSTCARD_TO_PREV_HOP;
		}
		this.setFlags(flags);
	}

	public void writeToChannel(WritableByteChannel dto) throws IOException {
		super.writeToChannel(dto);
	}

	public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
		super.readFromChannel(din, length);
	}
}
