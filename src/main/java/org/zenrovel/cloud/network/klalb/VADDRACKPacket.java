/*
 * Builds VADDRACK packets with header length 1, either new from the type constant or parsed from a
 * ByteBuffer. toString prints only the type name.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

/**
 * <pre>  
 * 类名称：VADDRACKPacket   
 */
public class VADDRACKPacket extends KLALBPacket {

	private final static int HEADER_LENGTH = 1;

	public VADDRACKPacket() {
		super(VADDRACK, HEADER_LENGTH);
	}

	public VADDRACKPacket(ByteBuffer bb) {
		super(bb, HEADER_LENGTH);
	}

	@Override
	public String toString() {
		return "VADDRACK";
	}
}
