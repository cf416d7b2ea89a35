/*
 * Represents an IPv6 network prefix, an address plus a prefix length, and tests whether other
 * addresses fall inside it by comparing masked bytes. A static table holds one 16-byte mask per
 * prefix length, and the group's own masked address is cached on the first match. Longer prefixes
 * sort first, and a group is written as 16 address bytes followed by one prefix byte.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.util.Objects;

public class Inet6AddressGroup implements Comparable<Inet6AddressGroup> {
	/**
	 * Indexed by prefix length, so the 129 rows cover 0 through 128; any other prefixLength makes
	 * the match methods throw ArrayIndexOutOfBoundsException.
	 */
	private static final byte[][] maskTransf = new byte[129][16];
	static {
		for (int i = 0; i < 129; i++) {
			for (int j = 0; j < i; j++) {
				// Sets the leading i bits, most significant first; for i = 12, byte 0 becomes 0xFF
				// and byte 1 becomes 0xF0.
				maskTransf[i][j / 8] |= (byte) (0x80 >>> (j % 8));
			}
		}
	}

	private Inet6Address address;

	public Inet6Address getAddress() {
		return address;
	}

	private int prefixLength = 128;

	private byte[] cachedRawAddress;

	private byte[] cachedAndm;

	public int getPrefixLength() {
		return prefixLength;
	}

	public byte[] getRawAddress() {
		if (cachedRawAddress == null)
			return cachedRawAddress = address.getAddress();
		return cachedRawAddress;
	}

	private byte[] getAndm(byte[] mask) {
		if (cachedAndm == null)
			return cachedAndm = and0(mask, getRawAddress());
		return cachedAndm;
	}

	public Inet6AddressGroup(Inet6Address address) {
		this(address, 128);
	}

	public Inet6AddressGroup(Inet6Address address, int prefixLength) {
		super();
		this.address = address;
		this.prefixLength = prefixLength;
	}

	public Inet6AddressGroup(DataInputStream in) throws IOException {
		super();
		readFromStream(in);
	}

	public boolean checkMatch(Inet6Address ia) {
		byte[] mask = maskTransf[prefixLength];
		byte[] expected = getAndm(mask);
		return andeq0(mask, ia.getAddress(), expected);
	}

	public boolean checkMatch(byte[] ia) {
		byte[] mask = maskTransf[prefixLength];
		byte[] expected = getAndm(mask);
		return andeq0(mask, ia, expected);
	}

	private static boolean andeq0(byte[] mask, byte[] other, byte[] expected) {
		for (int i = 0; i < mask.length; i++) {

			// Any byte where the masked candidate differs from the cached masked group rejects the
			// match; the candidate needs at least 16 bytes.
			if (expected[i] != (byte) (mask[i] & other[i])) {
				return false;
			}
		}
		return true;
	}

	private static byte[] and0(byte[] mask, byte[] other) {
		byte[] result = new byte[mask.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (mask[i] & other[i]);
		}
		return result;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(address.getHostAddress()).append("/").append(prefixLength).toString();
	}

	@Override
	public int compareTo(Inet6AddressGroup o) {
		// Negated, so /64 sorts before /48.
		return -Integer.compare(prefixLength, o.prefixLength);
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, prefixLength);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Inet6AddressGroup other = (Inet6AddressGroup) obj;
		if (Objects.equals(address, other.address) && prefixLength == other.prefixLength)
			return true;
		return false;
	}

	public void writeToStream(DataOutputStream out) throws IOException {
		out.write(address.getAddress());
		// Only the low byte is written, which holds 0 to 128; read() in readFromStream returns -1
		// at end of stream.
		out.write(prefixLength);
	}

	public void readFromStream(DataInputStream in) throws IOException {
		byte[] b = new byte[16];
		in.readFully(b);
		this.address = Inet6Address.getByAddress(null, b, -1);
		this.prefixLength = in.read();
	}

}
