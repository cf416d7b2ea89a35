/*
 * Matches streams whose first five bytes spell KLALB in ASCII, returning that protocol, or null
 * for anything else.
 */
package org.zenrovel.cloud.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KLALBDetectorItem implements ProtocolDetectorItem{
	@Override
	public Protocol apply(InputStream t) {
		try {
			byte[] b=new byte[5];
			new DataInputStream(t).readFully(b);
			String s=new String(b,"ascii");
			if(!s.equals("KLALB"))
				return null;
			return new Protocol("KLALB");
		} catch (IOException e) {
			// Streams that end before five bytes are read also land here.
			return null;
		}
	}
}
