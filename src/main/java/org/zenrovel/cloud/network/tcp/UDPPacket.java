/*
 * Models a UDP datagram carried as an IPv6 payload: an 8-byte header buffer (source port,
 * destination port, length and checksum at offsets 0, 2, 4 and 6) plus a separate payload buffer.
 * Writing refreshes the length field from the payload size. Reading allocates the payload at the
 * size given by the received length field. The checksum methods add the IPv6 pseudo-header
 * obtained from the parent packet, so they require getParent to be set.
 */
package org.zenrovel.cloud.network.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.klalb.PortPacket;
import org.zenrovel.io.KNEChannels;

public class UDPPacket extends IPv6Packet.IPv6Payload implements PortPacket {
	public static final int UDP_PROTOCOL_NUMBER = 17;
	public static final int UDP_HEADER_LENGTH = 8;

	private ByteBuffer header;
	private ByteBuffer data;

	public UDPPacket() {
		super(UDP_PROTOCOL_NUMBER);
		header = NetworkPacket.bufferAllocator.allocate(UDP_HEADER_LENGTH);
	}
	public UDPPacket(int srcPort, int dstPort) {
		super(UDP_PROTOCOL_NUMBER);
		header = NetworkPacket.bufferAllocator.allocate(UDP_HEADER_LENGTH);
		// putChar keeps the low 16 bits, so a port above 65535 wraps, e.g. 70000 is stored as
		// 4464.
		header.putChar((char) srcPort);
		header.putChar((char) dstPort);
		data = NetworkPacket.bufferAllocator.allocate(65535);
	}


	@Override
	public long getTotalLength() {
		return data.limit() + UDP_HEADER_LENGTH;
	}

	@Override
	public void writeToChannel(WritableByteChannel out) throws IOException {
		// The length field is refreshed first so the written header matches the payload; writing
		// slices leaves the positions of header and payload unchanged.
		setUDPLength(getDataLength() + UDP_HEADER_LENGTH);
		out.write(header.slice(0, UDP_HEADER_LENGTH));
		out.write(data.slice(0, data.limit()));
	}

	@Override
	public void readFromChannel(ReadableByteChannel in, long length) throws IOException {
		header.clear().limit(UDP_HEADER_LENGTH);
		KNEChannels.readFully(in, header);
		// The payload size comes from the header's length field, not from the length argument,
		// e.g. a field of 20 yields a 12-byte payload, and a field below 8 is rejected.
		int totalLength =  getUDPLength();
		int dataLength = totalLength - UDP_HEADER_LENGTH;
		if (dataLength < 0) {
			throw new IOException("Invalid UDP packet: total length < header length");
		}
		data = NetworkPacket.bufferAllocator.allocate(dataLength);
		KNEChannels.readFully(in, data);
		data.flip();
	}

	@Override
	protected boolean needEndPosition() {
		return false;
	}

	@Override
	public int getSrcPort() {
		// getChar reads the 16 bits as unsigned, so no mask is needed.
		return header.getChar(0);
	}

	public void setSrcPort(int srcPort) {
		header.putChar(0, (char) srcPort);
	}

	@Override
	public int getDstPort() {
		return header.getChar(2);
	}

	public void setDstPort(int dstPort) {
		header.putChar(2, (char) dstPort);
	}

	public int getUDPLength() {
		return header.getChar(4);
	}

	public void setUDPLength(int totalLength) {
		header.putChar(4, (char) totalLength);
	}

	public int getDataLength() {
		return data != null ? data.limit(): 0;
	}

	public int getChecksum() {
		return header.getChar(6);
	}

	public void setChecksum(int checksum) {
		header.putChar(6, (char) checksum);
	}

	public ByteBuffer getData() {
		return data;
	}

	public int calculateChecksum() {
		if (getParent() == null) {
			throw new IllegalStateException("Parent IPv6 packet required for checksum calculation");
		}

		int originalChecksum = getChecksum();
		try {
			// The checksum field is zeroed during the sum because the whole header, including that
			// field, is added below; the finally block restores the stored value.
			setChecksum(0);
			// IPv6 pseudo-header: addresses, upper-layer length and next header
			long sum = 0;
			sum += getParent().calculateAddressChecksum();
			int length = getUDPLength();
			// One's-complement sum of 16-bit words over the pseudo-header (addresses, length, next
			// header), the header and the payload.
			sum += (length >>> 16) + (length);
			sum += UDP_PROTOCOL_NUMBER;

			ByteBuffer headerCopy = header.duplicate();
			headerCopy.position(0).limit(UDP_HEADER_LENGTH);
			while (headerCopy.remaining() >= 2) {
				sum += (headerCopy.getChar());
			}
			if (data != null && data.limit() > 0) {
				ByteBuffer dataCopy = data.duplicate();
				dataCopy.position(0);
				while (dataCopy.remaining() >= 2) {
					sum += (dataCopy.getChar());
				}
				if (dataCopy.remaining() == 1) {
					// An odd trailing byte is added as the high half of a zero-padded word, e.g.
					// 0xAB adds 0xAB00.
					sum += ((dataCopy.get() & 0xFF) << 8);
				}
			}
			while ((sum >> 16) != 0) {
				// Carries above 16 bits are folded back in until none remain, e.g. 0x12345 becomes
				// 0x2346.
				sum = (sum & 0xFFFF) + (sum >> 16);
			}

			int checksum = (int)(~sum & 0xFFFF);
			if (checksum == 0) {
				// A computed zero is sent as 0xFFFF, since zero in this field means no checksum.
				checksum = 0xFFFF;
			}
			return checksum;
		} finally {
			setChecksum(originalChecksum);
		}
	}

	public void updateChecksum() {
		// The length is set before computing because the length field feeds both the pseudo-header
		// and the header sum.
		setUDPLength(getDataLength() + UDP_HEADER_LENGTH);
		setChecksum(calculateChecksum());
	}

	public boolean verifyChecksum() {
		int storedChecksum = getChecksum();
		// A stored checksum of zero means none was transmitted
		return storedChecksum == 0 || storedChecksum == calculateChecksum();
	}

	@Override
	public String toString() {
		byte[] preview = new byte[Math.min(data.limit(), 10)];
		// The absolute get copies up to the first 10 bytes without moving the payload's position.
		data.get(0, preview);
		return "UDP " + getSrcPort() +"->"+ getDstPort() +
				" [Total:" + getUDPLength() + ", Data:" + getDataLength() + "] " +
				Arrays.toString(preview);
	}
}
