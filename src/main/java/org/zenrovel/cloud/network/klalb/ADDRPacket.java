/*
 * Encodes an IPv6 address group as an 18-byte packet: the 128-bit address split into high and low
 * longs at offsets 1 and 9, and the prefix length as one byte at 17.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;

/**
 * ADDR Packet IPv6组 地址+前缀长度
 */

public class ADDRPacket extends KLALBPacket {

	public IPv6AddressGroup getAddr() {
		long high = klalbHeader.getLong(1);
		long low = klalbHeader.getLong(9);
		// Masking reads the byte unsigned, so a prefix of 128, stored as byte -128, comes back as
		// 128.
		int perf = klalbHeader.get(17) & 0xff;
		return new IPv6AddressGroup(new IPv6Address(high, low), perf);
	}

	public ADDRPacket(IPv6AddressGroup addr) {
		super(ADDR, HEADER_LENGTH);
		klalbHeader.putLong(1, addr.getAddress().getHigh());
		klalbHeader.putLong(9, addr.getAddress().getLow());
		klalbHeader.put(17, (byte) addr.getPrefixLength());
	}

	public ADDRPacket(ByteBuffer bb) {
		super(bb, HEADER_LENGTH);
	}

	public String toString() {
		return "ADDR " + getAddr();
	}

	private static final int HEADER_LENGTH = 18;// type + address + prefix length
}
