/*
 * Base type for TCP options, built on the generic TLV. readTCPOptionTLVFromChannel reads a single
 * kind byte, picks the matching option subclass, and lets that subclass read the rest of its
 * bytes. Kinds with no dedicated subclass become plain TCPOptionTLV instances built with isDefault
 * true. Writing goes back through each option's own writeToChannel, so single-byte options emit
 * only their kind.
 */
package org.zenrovel.cloud.network.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.ipv6.TLV;

public class TCPOptionTLV extends TLV {

	public TCPOptionTLV(final ByteBuffer header, final boolean isDefault) {
		super(header, isDefault);
	}

	public TCPOptionTLV(final int type, final boolean isDefault) {
		super(type, isDefault);
	}

	/**
	 * Returns null if the channel reaches end of stream before the kind byte arrives.
	 */
	public static TCPOptionTLV readTCPOptionTLVFromChannel(final ReadableByteChannel din) throws IOException {
		final ByteBuffer typeBuffer = NetworkPacket.bufferAllocator.allocate(1);
		typeBuffer.limit(1);
		// Loops because a read may return 0 without reaching end of stream.
		while (typeBuffer.hasRemaining()) {
			if (din.read(typeBuffer) == -1) {
				return null;
			}
		}
		typeBuffer.flip();
		// The mask turns the signed byte into a kind from 0 to 255.
		final int type = typeBuffer.get(0) & 0xff;
		switch (type) {
		case TCPEndOption.END_OF_OPTION_LIST: {
			final TCPOptionTLV tcpOption = new TCPEndOption(typeBuffer);
			// The subclass reads any remaining bytes; end and no-op options read none.
			tcpOption.readFromChannel(din, 0);
			return tcpOption;
		}
		case TCPNopOption.NO_OPERATION: {
			final TCPOptionTLV tcpOption = new TCPNopOption(typeBuffer);
			tcpOption.readFromChannel(din, 0);
			return tcpOption;
		}
		case TCPMssOption.MAXIMUM_SEGMENT_SIZE: {
			final TCPOptionTLV tcpOption = new TCPMssOption(typeBuffer);
			tcpOption.readFromChannel(din, 0);
			return tcpOption;
		}
		case TCPWindowScaleOption.WINDOW_SCALE: {
			final TCPOptionTLV tcpOption = new TCPWindowScaleOption(typeBuffer);
			tcpOption.readFromChannel(din, 0);
			return tcpOption;
		}
		case TCPSackPermittedOption.SACK_PERMITTED: {
			final TCPOptionTLV tcpOption = new TCPSackPermittedOption(typeBuffer);
			tcpOption.readFromChannel(din, 0);
			return tcpOption;
		}
		case TCPTimestampOption.TIMESTAMP: {
			final TCPOptionTLV tcpOption = new TCPTimestampOption(typeBuffer);
			tcpOption.readFromChannel(din, 0);
			return tcpOption;
		}
		default: {
			// Any unrecognised kind falls through to the generic TLV reader.
			final TCPOptionTLV tcpOption = new TCPOptionTLV(typeBuffer, true);
			tcpOption.readFromChannel(din, 0);
			return tcpOption;
		}
		}
	}

	public static void writeTCPOptionTLVToChannel(final WritableByteChannel dto, final TCPOptionTLV tlv) throws IOException {
		tlv.writeToChannel(dto);
	}
}
