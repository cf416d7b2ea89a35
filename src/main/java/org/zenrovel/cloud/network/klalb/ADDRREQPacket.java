/*
 * Defines the ADDRREQ packet type, which adds no fields of its own beyond a one-byte header.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

public class ADDRREQPacket extends KLALBPacket{

	
	private static final int HEADER_LENGTH = 1 ;

	
	public ADDRREQPacket() {
		super(ADDRREQ, HEADER_LENGTH);
	}
	
	/**
	 * Both constructors pass the same header length, so built and parsed packets agree.
	 */
	public ADDRREQPacket(ByteBuffer bb) {
		super(bb,HEADER_LENGTH );

		
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("ADDRREQ").toString();
	}

}
