/*
 * Represents the TCP SACK-permitted option, which carries no data bytes, so both constructors set
 * its data length to 0.
 */
package org.zenrovel.cloud.network.tcp;

import java.nio.ByteBuffer;

class TCPSackPermittedOption extends TCPOptionTLV {
	public static final int SACK_PERMITTED = 4;
	
    public TCPSackPermittedOption(ByteBuffer header) {
    	super(header, true);
		setDataLength(0);
	}

	public TCPSackPermittedOption() {
		super(SACK_PERMITTED, true);
		setDataLength(0);
	}
}
