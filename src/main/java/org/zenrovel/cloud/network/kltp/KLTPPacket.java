/*
 * Defines the KLTP packet carried as an IPv6 payload: a fixed 32-byte header plus a data buffer.
 * Header fields are read and written in place at fixed offsets, so the header buffer itself is the
 * packet state. Outgoing packets get a data buffer of the requested capacity that senders fill and
 * then flip. Incoming packets are read from a channel by first reading the header, then checking
 * the payload length against the length the caller expects, then reading exactly that many bytes.
 * The send counter lives only in memory and is never written out.
 */
package org.zenrovel.cloud.network.kltp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.UUID;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.io.KNEChannels;

public class KLTPPacket extends IPv6Packet.IPv6Payload {

	public static final int KLTP_PROTOCOL_NUMBER = 253;
	/**
	 * Header layout: UUID at 0 to 15, payload length at 16, checksum at 20, type at 22, flags at
	 * 23, sequence at 24 to 31.
	 */
	public static final int KLTP_HEADER_LENGTH = 32;
	public static final int KLTP_TYPE_DATA = 0;
	public static final int KLTP_TYPE_DATAFIN = 1;
	public static final int KLTP_TYPE_ACK = 2;

	protected ByteBuffer kltpHeader;
	protected ByteBuffer kltpData;

	public KLTPPacket() {
		super(KLTP_PROTOCOL_NUMBER);
		kltpHeader = NetworkPacket.bufferAllocator.allocate(KLTP_HEADER_LENGTH);
	}

	public KLTPPacket(UUID uuid, int type, long seq, int mtulimit) {
		super(KLTP_PROTOCOL_NUMBER);
		kltpHeader = NetworkPacket.bufferAllocator.allocate(KLTP_HEADER_LENGTH);
		this.setUUID(uuid);
		this.setType(type);
		this.setSequence(seq);
		// The data buffer starts empty with capacity mtulimit; its limit stays at that capacity
		// until it is flipped.
		kltpData = NetworkPacket.bufferAllocator.allocate(mtulimit);
	}

	public UUID getUUID() {
		long h = kltpHeader.getLong(0);
		long l = kltpHeader.getLong(8);
		return new UUID(h, l);
	}

	public void setUUID(UUID uuid) {
		kltpHeader.putLong(0, uuid.getMostSignificantBits());
		kltpHeader.putLong(8, uuid.getLeastSignificantBits());
	}

	public int getPayloadLength() {
		return kltpHeader.getInt(16);
	}

	public void setPayloadLength(int payloadLength) {
		kltpHeader.putInt(16, payloadLength);
	}

	public int getChecksum() {
		// Reading the field as a char gives an unsigned value from 0 to 65535.
		return kltpHeader.getChar(20);
	}

	public void setChecksum(int checksum) {
		kltpHeader.putChar(20, (char) checksum);
	}

	public int getType() {
		return kltpHeader.get(22);
	}

	public void setType(int type) {
		kltpHeader.put(22, (byte) type);
	}
	
	public boolean isCE() {
		// Only bit 0 of the flags byte is the congestion-experienced flag; the other bits are
		// ignored here.
		int v = kltpHeader.get(23) & 0x01;
		if(v !=0) {
			return true;
		}
		return false;
	}
	
	public void setCE(boolean b) {
		// Writes the whole flags byte, so any other bits set there are cleared.
		kltpHeader.put(23,(byte)(b?1:0));
	}

	public long getSequence() {
		return kltpHeader.getLong(24);
	}

	public void setSequence(long kseq) {
		kltpHeader.putLong(24, kseq);
	}

	@Override
	public long getTotalLength() {
		// Uses the data limit, so a flipped full packet of 8192 bytes gives 32 + 8192 = 8224.
		return KLTP_HEADER_LENGTH + kltpData.limit();
	}

	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		// The length field is taken from the data limit at write time, so the data must already be
		// flipped or every byte up to capacity is sent.
		this.setPayloadLength(kltpData.limit());
		dto.write(kltpHeader.slice(0, KLTP_HEADER_LENGTH));
		dto.write(kltpData.slice(0, kltpData.limit()));
	}

	@Override
	public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
		kltpHeader.clear();
		KNEChannels.readFully(din, kltpHeader);
		kltpHeader.flip();
		int payloadLength = this.getPayloadLength();
		// With length 100, a payload length above 68 or below 0 is rejected; when length is under
		// 32 only the negative check applies.
		if (payloadLength < 0 || (length >= KLTP_HEADER_LENGTH && payloadLength > length - KLTP_HEADER_LENGTH)) {
			throw new IOException("Invalid KLTP payload length: " + payloadLength);
		}
		kltpData = NetworkPacket.bufferAllocator.allocate(payloadLength);
		KNEChannels.readFully(din, kltpData);
		kltpData.flip();

	}

	public static IPv6Packet.IPv6Payload readKLTPPacketFromChannel(ReadableByteChannel din) throws IOException {
		KLTPPacket pack = new KLTPPacket();
		pack.readFromChannel(din);
		return pack;
	}

	/**
	 * Counts how many times the packet has been handed out for sending; the resend path in the
	 * output stream stops at 50.
	 */
	private int sendCounter = 0;

	public int getSendCounter() {
		return sendCounter;
	}

	public void incSendCounter() {
		this.sendCounter++;
	}

	/**
	 * Equals the payload length of a received packet; the empty DATAFIN gives 0, which the input
	 * stream treats as end of stream.
	 */
	public int getDataSize() {
		return this.kltpData.limit();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		switch (this.getType()) {
		case KLTP_TYPE_DATA:
			sb.append("DATA ");
			sb.append(this.getUUID());
			sb.append(' ');
			sb.append(this.getSequence());
			sb.append(' ');
			sb.append(this.getKLTPData());
			break;
		case KLTP_TYPE_DATAFIN:
			sb.append("DATAFIN ");
			sb.append(this.getUUID());
			sb.append(' ');
			sb.append(this.getSequence());
			sb.append(' ');
			sb.append(this.getKLTPData());
			break;
		case KLTP_TYPE_ACK:
			sb.append("ACK ");
			sb.append(this.getUUID());
			sb.append(' ');
			sb.append(this.getSequence());
			break;
		default:
			sb.append("UNKNOWN ");
			sb.append(this.getUUID());
			break;
		}
		return sb.toString();
	}

	public ByteBuffer getKLTPData() {
		return kltpData;
	}
}
