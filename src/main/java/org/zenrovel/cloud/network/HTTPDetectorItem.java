/*
 * Recognises HTTP by reading exactly four bytes and comparing them with known request prefixes; a
 * mismatch, a short stream or a read error gives null.
 */
package org.zenrovel.cloud.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HTTPDetectorItem implements ProtocolDetectorItem {

	/**
	 * First four bytes of the request methods, and of the HTTP/2 preface ("PRI * HTTP/2.0").
	 */
	private static final String[] METHODS = { "GET ", "POST", "HEAD", "PUT ", "DELE", "OPTI", "CONN", "TRAC", "PATC",
			"PRI " };

	@Override
	public Protocol apply(InputStream ins) {
		try {
			byte[] b = new byte[4];
			// readFully throws EOFException if fewer than four bytes arrive; the catch turns that
			// into null.
			new DataInputStream(ins).readFully(b);
			String s = new String(b, "ascii");
			for (String m : METHODS) {
				if (m.equals(s)) {
					return new Protocol("HTTP");
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

}
