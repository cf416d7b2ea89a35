/*
 * Recognizes RDP when the first two bytes, read big-endian, are 0x03 0x00. Fewer than two bytes,
 * or any other value, gives null.
 */
package org.zenrovel.cloud.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RDPDetectorItem implements ProtocolDetectorItem {

	@Override
	public Protocol apply(InputStream ins) {
		try {
			DataInputStream din = new DataInputStream(ins);
			if(din.readShort()!=0x0300) {
				return null;
			}
			
		} catch (IOException e) {
			return null;
		}
		return new Protocol("RDP");
	}

}
