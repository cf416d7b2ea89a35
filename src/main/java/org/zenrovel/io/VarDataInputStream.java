/*
 * Adds length-prefixed decoding on top of DataInputStream. readVarInt and readVarLong share
 * readVar with different byte caps, and readVarString reads a VarInt length before the UTF-8
 * bytes, so the length must come first in the stream.
 */
package org.zenrovel.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * DataInputStream that also reads Minecraft's variable-length numbers (VarInt, VarLong: 7 bits per
 * byte, least significant group first, high bit set on every byte but the last) and strings
 * (VarInt byte length, then UTF-8).
 */
public class VarDataInputStream extends DataInputStream {

	public VarDataInputStream(InputStream in) {
		super(in);
	}

	/**
	 * @throws java.io.EOFException at end of stream
	 * @throws IOException          if the number runs past 5 bytes
	 */
	public int readVarInt() throws IOException {
		return (int) readVar(5);
	}

	public long readVarLong() throws IOException {
		return readVar(10);
	}

	private long readVar(int maxBytes) throws IOException {
		long value = 0;
		for (int i = 0; i < maxBytes; i++) {
			int b = readUnsignedByte();
			// Each byte supplies its low 7 bits at position 7*i; for example 0xAC then 0x02 gives
			// 0x2C | (2 << 7) = 300. A fifth byte for readVarInt may carry bits past bit 31, which
			// the int cast drops.
			value |= (long) (b & 0x7F) << (7 * i);
			if ((b & 0x80) == 0)
				return value;
		}
		throw new IOException("VarInt/VarLong longer than " + maxBytes + " bytes");
	}

	public String readVarString() throws IOException {
		int length = readVarInt();
		if (length < 0)
			throw new IOException("negative string length " + length);
		byte[] b = new byte[length];
		// readFully throws EOFException if fewer than length bytes remain.
		readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

}
