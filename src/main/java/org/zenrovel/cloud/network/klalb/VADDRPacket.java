/*
 * Packet holding a virtual IPv6 address group in an 18-byte header. The 128-bit address is stored
 * as two longs at offsets 1 and 9, and the prefix length as one byte at offset 17.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;

public class VADDRPacket extends KLALBPacket {

	public IPv6AddressGroup getVaddr() {
		long high = klalbHeader.getLong(1);
		long low = klalbHeader.getLong(9);
		// The mask reads the prefix unsigned, so a stored 128 (byte -128) comes back as 128.
		int perf = klalbHeader.get(17) & 0xff;
		return new IPv6AddressGroup(new IPv6Address(high, low), perf);
	}

	private static final int HEADER_LENGTH = 18;

	public VADDRPacket(IPv6AddressGroup vaddr) {
		super(VADDR, HEADER_LENGTH);
		klalbHeader.putLong(1, vaddr.getAddress().getHigh());
		klalbHeader.putLong(9, vaddr.getAddress().getLow());
		klalbHeader.put(17, (byte) vaddr.getPrefixLength());
	}

	public VADDRPacket(ByteBuffer bb) {
		// Wraps a received buffer; getVaddr decodes the fields on each call.
		super(bb,HEADER_LENGTH);
	}

	public String toString() {
		return "VADDR " + getVaddr();
	}
}
