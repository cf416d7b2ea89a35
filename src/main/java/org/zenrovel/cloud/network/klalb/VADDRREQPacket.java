/*
 * Builds VADDRREQ packets with header length 1, either new from the type constant or parsed from a
 * ByteBuffer. toString prints only the type name.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

/**
 * <pre>  
 * 类名称：VADDRREQPacket   
 */
public class VADDRREQPacket extends KLALBPacket {
	private final static int HEADER_LENGTH = 1;

	public VADDRREQPacket() {
		super(VADDRREQ, HEADER_LENGTH);
	}

	public VADDRREQPacket(ByteBuffer bb) {
		super(bb, HEADER_LENGTH);
	}

	@Override
	public String toString() {
		return "VADDRREQ";
	}

}
