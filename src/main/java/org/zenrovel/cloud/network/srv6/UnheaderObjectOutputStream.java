/*
 * Serializes objects without the stream header, producing input that UnheaderObjectInputStream can
 * read.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class UnheaderObjectOutputStream extends ObjectOutputStream {

	public UnheaderObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}

	/**
	 * The superclass constructor calls this, so output begins with object data and has no magic
	 * number or version bytes.
	 */
	@Override
	protected void writeStreamHeader() throws IOException {
		// do nothing
	}
	

}
