/*
 * Models an NTPv4 packet as a 48-octet header held in a byte buffer, followed by an ordered list
 * of extension fields and an optional 20-octet authentication field. Writing emits the header,
 * then each extension in list order, then the authentication field; reading parses the same
 * sequence and uses the total packet length to tell when the remaining bytes are the
 * authentication trailer. Header accessors read and write fields in place at absolute offsets, so
 * the buffer keeps position 0 and limit 48. The clock stamps the destination time on each read and
 * supplies the reference time when 64-bit timestamps are widened to 128 bits.
 */
package org.zenrovel.cloud.network.ntp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.clock.NTPTimestamps;
import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.io.KNEChannels;
import org.zenrovel.math.Long128;

public class NTPv4Packet extends NetworkPacket {

	public static final int NTP_VERSION_NUMBER = 4;

	public static final int NTP_DEFAULT_PORT = 123;

	public static final int NTP_SYMMETRIC_ACTIVE = 1;

	public static final int NTP_SYMMETRIC_PASSIVE = 2;

	public static final int NTP_CLIENT = 3;

	public static final int NTP_SERVER = 4;

	public static final int BASE_HEADER_LENGTH = 48;

	public static final int AUTH_FIELD_LENGTH = 20;

	/**
	 * Added to a negative signed 64-bit timestamp to recover its unsigned value.
	 */
	private static final Long128 TWO_POW_64 = Long128.ONE.shiftLeft(64);

	/**
	 * Accessed only by absolute index after initialization, so position and limit stay at 0 and 48
	 * between calls.
	 */
	private ByteBuffer header = bufferAllocator.allocate(BASE_HEADER_LENGTH);

	private List<ExtensionField> extensionFields = new ArrayList<ExtensionField>();

	private AuthenticationField authField;

	/**
	 * Taken from the clock before any bytes are read, and replaced on every read.
	 */
	private Long128 destinationTimeStamp;

	private HighAccuracyClock clock;

	public NTPv4Packet(HighAccuracyClock clock) {
		this.initializeHeader();
		this.clock = clock;
	}

	private void initializeHeader() {
		// LI = 0, VN = 4, Mode = 3 (client)
		header.put((byte) 0x23);
		header.put((byte) 0x00);
		header.put((byte) 0x00);
		header.put((byte) 0x00);

		// Octets 4 to 15 hold root delay, root dispersion and reference identifier.
		for (int i = 4; i < 16; i++)
			header.put((byte) 0x00);

		// Octets 16 to 47 hold the four 64-bit timestamps.
		for (int i = 16; i < BASE_HEADER_LENGTH; i++)
			header.put((byte) 0x00);

		// Sets limit to 48 and position to 0, so writeToChannel sends the whole header.
		header.flip();
	}

	@Override
	public long getTotalLength() {
		// Example: a header, one extension with a 12-octet payload (16 octets) and an
		// authentication field give 48 + 16 + 20 = 84.
		long l = BASE_HEADER_LENGTH;
		for (ExtensionField ext : extensionFields)
			l += ext.getLength();

		if (authField != null)
			l += AUTH_FIELD_LENGTH;

		return l;
	}

	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		// Slicing writes the header without moving the header buffer's own position.
		dto.write(header.slice(0, header.limit()));
		for (ExtensionField ext : extensionFields)
			ext.writeToChannel(dto);
		if (authField != null)
			authField.writeToChannel(dto);
	}

	@Override
	public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
		destinationTimeStamp = clock.getCurrentTimeNTP128();
		// Resets the buffer so readFully fills exactly 48 octets.
		header.clear().limit(BASE_HEADER_LENGTH);
		KNEChannels.readFully(din, header);
		header.flip();

		ExtensionField ext = null;

		// The remaining length now counts only the bytes after the header.
		length -= BASE_HEADER_LENGTH;

		// Clears the previous read's extensions and authentication field, so nothing from it
		// carries over.
		extensionFields.clear();
		authField = null;

		// A remainder of 20 or 24 octets is the MAC (key id with a 16- or 20-octet digest, RFC 7822);
		// anything else starts with an extension field.
		while (length > 0 && length != AUTH_FIELD_LENGTH && length != AUTH_FIELD_LENGTH + 4) {
			ext = new ExtensionField();
			ext.readFromChannel(din, length);
			extensionFields.add(ext);
			// Example: 84 total leaves 36; an extension with a 12-octet payload consumes 16,
			// leaving 20, which ends the loop and is read as the authentication field.
			length -= ext.getLength();
		}

		// The authentication field reads exactly 20 octets, whichever length stopped the loop.
		if (length >= AUTH_FIELD_LENGTH) {
			authField = new AuthenticationField();
			authField.readFromChannel(din, AUTH_FIELD_LENGTH);
		}
	}

	@Override
	protected boolean needEndPosition() {
		return true;
	}

	public int getLeapIndicator() {
		// Octet 0 packs LI in bits 7-6, VN in bits 5-3 and Mode in bits 2-0; for 0xE4 this gives
		// LI 3, VN 4, Mode 4.
		return (header.get(0) & 0xC0) >> 6;
	}

	public void setLeapIndicator(int li) {
		byte value = header.get(0);
		// Clears bits 7-6 and inserts the low two bits of li, so setLeapIndicator(5) stores 1.
		value = (byte) ((value & 0x3F) | ((li & 0x3) << 6));
		header.put(0, value);
	}

	public int getVersionNumber() {
		return (header.get(0) & 0x38) >> 3;
	}

	public void setVersionNumber(int vn) {
		byte value = header.get(0);
		value = (byte) ((value & 0xc7) | ((vn & 0x7) << 3));
		header.put(0, value);
	}

	public int getMode() {
		return header.get(0) & 0x7;
	}

	public void setMode(int mode) {
		byte value = header.get(0);
		value = (byte) ((value & 0xf8) | (mode & 0x7));
		header.put(0, value);
	}

	public int getStratum() {
		// Masked so strata read as 0-255 rather than as a signed byte.
		return header.get(1) & 0xFF;
	}

	public void setStratum(int stratum) {
		header.put(1, (byte) stratum);
	}

	public int getPollInterval() {
		// Returned as a signed byte, so 0xFA reads as -6.
		return header.get(2);
	}

	public void setPollInterval(int poll) {
		header.put(2, (byte) poll);
	}

	public byte getPrecision() {
		return header.get(3);
	}

	public void setPrecision(byte precision) {
		header.put(3, precision);
	}

	public int getRootDelay() {
		// Root delay, root dispersion and reference identifier are returned as raw 32-bit values
		// with no scaling.
		return header.getInt(4);
	}

	public void setRootDelay(int rootDelay) {
		header.putInt(4, rootDelay);
	}

	public int getRootDispersion() {
		return header.getInt(8);
	}

	public void setRootDispersion(int rootDispersion) {
		header.putInt(8, rootDispersion);
	}

	public int getReferenceIdentifier() {
		return header.getInt(12);
	}

	public void setReferenceIdentifier(int refId) {
		header.putInt(12, refId);
	}

	public long getReferenceTimestamp() {
		return header.getLong(16);
	}

	public void setReferenceTimestamp(long timestamp) {
		header.putLong(16, timestamp);
	}

	public long getOriginateTimestamp() {
		return header.getLong(24);
	}

	public void setOriginateTimestamp(long timestamp) {
		header.putLong(24, timestamp);
	}

	public long getReceiveTimestamp() {
		return header.getLong(32);
	}

	public void setReceiveTimestamp(long timestamp) {
		header.putLong(32, timestamp);
	}

	public long getTransmitTimestamp() {
		return header.getLong(40);
	}

	public void setTransmitTimestamp(long timestamp) {
		header.putLong(40, timestamp);
	}

	public void setReferenceTimestamp64(Long128 longValue) {
		// Stores the Long128's longValue() as the raw 64-bit timestamp.
		this.setReferenceTimestamp(longValue.longValue());
	}

	public void setOriginateTimestamp64(Long128 originateTimestamp) {
		this.setOriginateTimestamp(originateTimestamp.longValue());
	}

	public void setReceiveTimestamp64(Long128 longValue) {
		this.setReceiveTimestamp(longValue.longValue());
	}

	public void setTransmitTimestamp64(Long128 longValue) {
		this.setTransmitTimestamp(longValue.longValue());
	}

	public Long128 getReferenceTimestamp64() {
		// The raw 64-bit field is signed in Java; adding 2^64 turns, for example, -4294967296 into
		// 18446744069414584320, its unsigned reading.
		Long128 rez = Long128.valueOf(this.getReferenceTimestamp());
		if (rez.signum() < 0)
			rez = rez.add(TWO_POW_64);
		return rez;
	}

	public Long128 getOriginateTimestamp64() {
		Long128 rez = Long128.valueOf(this.getOriginateTimestamp());
		if (rez.signum() < 0)
			rez = rez.add(TWO_POW_64);
		return rez;
	}

	public Long128 getReceiveTimestamp64() {
		Long128 rez = Long128.valueOf(this.getReceiveTimestamp());
		if (rez.signum() < 0)
			rez = rez.add(TWO_POW_64);
		return rez;
	}

	public Long128 getTransmitTimestamp64() {
		Long128 rez = Long128.valueOf(this.getTransmitTimestamp());
		if (rez.signum() < 0)
			rez = rez.add(TWO_POW_64);
		return rez;
	}

	public List<ExtensionField> getExtensionFields() {
		// Returns the live list, so changes through it alter what is written and counted.
		return extensionFields;
	}

	public void addExtensionField(ExtensionField field) {
		extensionFields.add(field);
	}

	public void clearExtensionFields() {
		extensionFields.clear();
	}

	public AuthenticationField getAuthField() {
		return authField;
	}

	public void setAuthField(AuthenticationField authField) {
		this.authField = authField;
	}

	public boolean hasAuthentication() {
		if (this.authField != null)
			return true;
		return false;
	}

	@Override
	public String toString() {
		return "NTPv4Packet [getLeapIndicator()=" + getLeapIndicator() + ", getVersionNumber()=" + getVersionNumber()
				+ ", getMode()=" + getMode() + ", getStratum()=" + getStratum() + ", getPollInterval()="
				+ getPollInterval() + ", getPrecision()=" + getPrecision() + ", getRootDelay()=" + getRootDelay()
				+ ", getRootDispersion()=" + getRootDispersion() + ", getReferenceIdentifier()="
				+ getReferenceIdentifier() + ", getReferenceTimestamp()="
				+ NTPTimestamps.ntp64ToString(this.getReferenceTimestamp64()) + ", getOriginateTimestamp()="
				+ NTPTimestamps.ntp64ToString(this.getOriginateTimestamp64()) + ", getReceiveTimestamp()="
				+ NTPTimestamps.ntp64ToString(this.getReceiveTimestamp64()) + ", getTransmitTimestamp()="
				+ NTPTimestamps.ntp64ToString(this.getTransmitTimestamp64()) + "]";
	}

	public Long128 getDestinationTimestamp128() {
		return destinationTimeStamp;
	}

	/**
	 * Each extension is a 4-octet length prefix followed by a payload; the prefix counts only the
	 * payload.
	 */
	public static class ExtensionField {
		private ByteBuffer data;

		public ExtensionField() {
			// An empty payload, so a fresh field reports length 4.
			data = bufferAllocator.allocate(0);
		}

		public ExtensionField(byte[] extensionData) {
			data = bufferAllocator.allocate(extensionData.length);
			data.put(extensionData);
			data.flip();
		}

		public long getLength() {
			// Includes the 4-octet prefix, so a 12-octet payload gives 16.
			return data.limit() + 4;
		}

		public void writeToChannel(WritableByteChannel dto) throws IOException {
			ByteBuffer buf = bufferAllocator.allocate(4);
			buf.putInt(data.limit());
			buf.flip();
			dto.write(buf);
			dto.write(data.slice(0, data.limit()));
		}

		public void readFromChannel(ReadableByteChannel din, long maxLength) throws IOException {
			ByteBuffer buf = bufferAllocator.allocate(4);
			KNEChannels.readFully(din, buf);
			buf.flip();
			int length = buf.getInt();
			// The payload is read only when the prefix is positive and fits in maxLength minus the
			// prefix; otherwise data keeps its earlier contents and only the 4 prefix octets are
			// consumed.
			if (length > 0 && length <= (maxLength - 4)) {
				data = bufferAllocator.allocate(length);
				KNEChannels.readFully(din, data);
				data.flip();
			}
		}

		public ByteBuffer getData() {
			return data;
		}

		public void setData(ByteBuffer data) {
			this.data = data;
		}
	}

	/**
	 * Serialized as a 4-octet key identifier followed by a 16-octet digest.
	 */
	public static class AuthenticationField extends NetworkPacket {

		private int keyIdentifier;

		private ByteBuffer digest = bufferAllocator.allocate(16);

		@Override
		public long getTotalLength() {
			return AUTH_FIELD_LENGTH;
		}

		@Override
		public void writeToChannel(WritableByteChannel dto) throws IOException {
			ByteBuffer buf = bufferAllocator.allocate(AUTH_FIELD_LENGTH);

			buf.putInt(keyIdentifier);

			// Copying through a duplicate reset to 0 writes the digest from its start without
			// moving the caller's buffer position.
			ByteBuffer digestCopy = digest.duplicate();
			digestCopy.position(0);
			while (digestCopy.hasRemaining())
				buf.put(digestCopy.get());

			buf.flip();
			dto.write(buf);
		}

		@Override
		public void readFromChannel(ReadableByteChannel din, long length) throws IOException {

			// The length argument is not used; the read always takes exactly 20 octets.
			ByteBuffer buf = bufferAllocator.allocate(AUTH_FIELD_LENGTH);

			KNEChannels.readFully(din, buf);

			buf.flip();

			keyIdentifier = buf.getInt();

			// A fresh buffer replaces the old digest, so a buffer returned earlier by getDigest is
			// not overwritten.
			digest = bufferAllocator.allocate(16);

			while (buf.hasRemaining() && digest.hasRemaining())
				digest.put(buf.get());
			// Leaves the new digest at position 0 with a limit of 16.
			digest.flip();
		}

		public int getKeyIdentifier() {
			return keyIdentifier;
		}

		public void setKeyIdentifier(int keyIdentifier) {
			this.keyIdentifier = keyIdentifier;
		}

		public ByteBuffer getDigest() {
			return digest;
		}

		public void setDigest(ByteBuffer digest) {
			this.digest = digest;
		}

		@Override
		protected boolean needEndPosition() {
			return true;
		}

	}

	public Long128 getReceiveTimestamp128() {
		// The 64-bit value is widened by inferNtp64To128, with the current clock reading passed as
		// the reference time.
		return NTPTimestamps.inferNtp64To128(this.getReceiveTimestamp64(), clock.getCurrentTimeNTP128());
	}

	public Long128 getOriginateTimestamp128() {
		return NTPTimestamps.inferNtp64To128(this.getOriginateTimestamp64(), clock.getCurrentTimeNTP128());
	}

	public Long128 getTransmitTimestamp128() {
		return NTPTimestamps.inferNtp64To128(this.getTransmitTimestamp64(), clock.getCurrentTimeNTP128());
	}

	public Long128 getReferenceTimestamp128() {
		return NTPTimestamps.inferNtp64To128(this.getReferenceTimestamp64(), clock.getCurrentTimeNTP128());
	}

}
