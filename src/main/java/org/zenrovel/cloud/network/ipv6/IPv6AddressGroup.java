/*
 * Pairs an IPv6Address with a prefix length, tests addresses against it and serializes it as 17
 * bytes: two big-endian longs, then a prefix byte. The address is stored unmasked. As a result,
 * equals and hashCode see the host bits while checkMatch ignores them, so 2001:db8::1/64 and
 * 2001:db8::/64 are unequal yet match the same addresses.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

public class IPv6AddressGroup implements Comparable<IPv6AddressGroup> {
	private IPv6Address address;
	
	public IPv6AddressGroup(IPv6Address address) {
		this(address,128);
	}
	
	@Override
	public String toString() {
		return address + "/" + prefixLength;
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
		IPv6AddressGroup other = (IPv6AddressGroup) obj;
		return Objects.equals(address, other.address) && prefixLength == other.prefixLength;
	}

	public IPv6AddressGroup(IPv6Address address, int prefixLength) {
		this.address = address;
		this.prefixLength = prefixLength;
	}

	public IPv6AddressGroup(DataInputStream in) throws IOException {
		readFromStream(in);
	}

	/**
	 * Field initializers run before any constructor body, so readFromStream in the stream
	 * constructor overwrites this default.
	 */
	private int prefixLength = 128;

	public IPv6Address getAddress() {
		return address;
	}

	public int getPrefixLength() {
		return prefixLength;
	}

	// longer prefixes sort first
	@Override
	public int compareTo(IPv6AddressGroup other) {
		// Only prefix length is compared, so groups with different addresses but equal prefixes
		// compare as 0.
		return -Integer.compare(this.prefixLength, other.prefixLength);
	}

	public void writeToStream(DataOutputStream out) throws IOException {
		out.writeLong(address.getHigh());
		out.writeLong(address.getLow());
		// write keeps only the low 8 bits of the int, so a prefix above 255 does not survive the
		// round trip.
		out.write(this.prefixLength);
	}

	public void readFromStream(DataInputStream in) throws IOException {
		long high = in.readLong();
		long low = in.readLong();
		this.address = new IPv6Address(high, low);
		// read returns -1 at end of stream instead of throwing, and a -1 prefix later makes
		// checkMatch throw inside createMask.
		this.prefixLength = in.read();
	}
	
	/**
	 * Both the stored address and addressCheck are masked with the prefix before comparing.
	 */
	public boolean checkMatch(IPv6Address addressCheck) {
		return addressCheck.maskWith(IPv6Address.createMask(prefixLength)).equals( this.address.maskWith(IPv6Address.createMask(prefixLength)) );
	}
}
