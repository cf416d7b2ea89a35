/*
 * Represents a DETNET segment-routing TLV whose first data byte is a bit set of four delivery
 * options, followed by five zero bytes. The boolean constructor packs its arguments into that byte
 * and fixes the data length at 6. Each getter tests one bit of byte 0, and each setter rewrites
 * byte 0 with only its own bit changed, so all the accessors share that single byte.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class DetNetSRv6TLV extends IPv6SegmentRoutingTLV {

	public static final int FLAG_GUARANTEED_DELIVERY = 0x01;
	public static final int FLAG_AVOID_REORDERING =    0x02;
	public static final int FLAG_RESOURCE_RESERVED =   0x04;
	public static final int FLAG_EXPLICIT_ROUTE =      0x08;
	public DetNetSRv6TLV(ByteBuffer buffer) {
		super(buffer);
	}
	public DetNetSRv6TLV(boolean guaranteedDelivery, boolean avoidReordering, boolean resourceReserved,
			boolean explicitRoute) {
		super(DETNET);
		// The flags combine with OR, so guaranteed delivery plus explicit route gives 0x01 | 0x08
		// = 0x09.
		int flags=0;
		if(guaranteedDelivery) flags|=FLAG_GUARANTEED_DELIVERY;
		if(avoidReordering)    flags|=FLAG_AVOID_REORDERING;
		if(resourceReserved)   flags|=FLAG_RESOURCE_RESERVED;
		if(explicitRoute)      flags|=FLAG_EXPLICIT_ROUTE;
		setFlags(flags);
		getData().put(1,(byte) 0);
		getData().put(2,(byte) 0);
		getData().put(3,(byte) 0);
		getData().put(4,(byte) 0);
		getData().put(5,(byte) 0);
		// Limit 6 covers the flag byte and the five reserved zero bytes written above.
		getData().limit(6);
	}
	public int getFlags() {
		// Masking with 0xFF returns the byte as 0 to 255, instead of a negative int when bit 7 is
		// set.
		return getData().get(0) & 0xFF;
	}

	public void setFlags(int flags) {
		// The cast keeps only the low 8 bits of flags.
		getData().put(0, (byte) flags);
	}

	public boolean isGuaranteedDelivery() {
		if(( getData().get(0)&FLAG_GUARANTEED_DELIVERY) !=0)
			return true;
			else return false;
	}

	public void setGuaranteedDelivery(boolean enabled) {
		// This read-modify-write of byte 0 leaves the other three flags as they were; the compound
		// assignments narrow back to byte implicitly.
		byte flags = getData().get(0);
		if(enabled)
			flags |= FLAG_GUARANTEED_DELIVERY;
		else
			flags &= (~(FLAG_GUARANTEED_DELIVERY));
		getData().put(0,flags);
	}

	public boolean isAvoidReordering() {
		if((getData().get(0)&FLAG_AVOID_REORDERING) !=0)
		return true;
		else
		return false;
		
	}

	public void setAvoidReordering(boolean enabled) {
		byte flags = getData().get(0);
		if(enabled)
			flags |= FLAG_AVOID_REORDERING;
		else
			flags &= (~(FLAG_AVOID_REORDERING));
		getData().put(0,flags);
	}

	public boolean isResourceReserved() {
		if((getData().get(0)&FLAG_RESOURCE_RESERVED) !=0)
			return true;
			else
			return false;
	}

	public void setResourceReserved(boolean enabled) {
		byte flags = getData().get(0);
		if(enabled)
			flags |= FLAG_RESOURCE_RESERVED;
		else
			flags &= (~(FLAG_RESOURCE_RESERVED));
		getData().put(0,flags);
	}

	public boolean isExplicitRoute() {
		if((getData().get(0)&FLAG_EXPLICIT_ROUTE) !=0)
			return true;
		else
			return false;
	}

	public void setExplicitRoute(boolean enabled) {
		byte flags = getData().get(0);
		if(enabled)
			flags |= FLAG_EXPLICIT_ROUTE;
		else
			flags &= (~(FLAG_EXPLICIT_ROUTE));
		getData().put(0,flags);
	}

	@Override
	public String toString() {
		return "DetNetSRv6TLV [guaranteedDelivery=" + isGuaranteedDelivery() + ", avoidReordering="
				+ isAvoidReordering() + ", resourceReserved=" + isResourceReserved() + ", explicitRoute=" + isExplicitRoute() + "]";
	}
	/**
	 * Writing and reading are passed unchanged to the parent TLV.
	 */
	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		super.writeToChannel(dto);
	}
	@Override
	public void readFromChannel(ReadableByteChannel din, long length)
			throws IOException {
		super.readFromChannel(din,length);
	}
	
	
}
