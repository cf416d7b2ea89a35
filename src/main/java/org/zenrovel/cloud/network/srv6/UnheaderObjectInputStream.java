/*
 * Deserializes objects from a stream that was written without the serialization header.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class UnheaderObjectInputStream extends ObjectInputStream {

	public UnheaderObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * The superclass constructor calls this, so no header bytes are read or checked here.
	 */
	@Override
	protected void readStreamHeader() throws IOException {
		// do nothing
	}
	

}
