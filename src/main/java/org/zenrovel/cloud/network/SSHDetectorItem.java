/*
 * Recognizes SSH when the first three bytes are the ASCII letters S, S, H. A stream shorter than
 * three bytes ends in EOFException, and that or any other content gives null.
 */
package org.zenrovel.cloud.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SSHDetectorItem implements ProtocolDetectorItem {

	@Override
	public Protocol apply(InputStream ins) {
		try {
			byte[] b = new byte[3];
			new DataInputStream(ins).readFully(b);
			// Decoded with the ASCII charset, so the bytes are compared as plain letters.
			String s = new String(b, "ascii");
			if (!s.equals("SSH")) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return new Protocol("SSH");
	}

}
