/*
 * Encodes what VarDataInputStream decodes. writeVarInt and writeVarString both go through
 * writeVarLong, so all three share one byte layout.
 */
package org.zenrovel.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * DataOutputStream that also writes Minecraft's VarInt, VarLong and strings; the mirror of
 * {@link VarDataInputStream}.
 */
public class VarDataOutputStream extends DataOutputStream {

	public VarDataOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Negative values take the full 5 bytes, as in Minecraft.
	 */
	public void writeVarInt(int value) throws IOException {
		writeVarLong(value & 0xFFFFFFFFL);
	}

	public void writeVarLong(long value) throws IOException {
		// Emits 7-bit groups with the continuation bit while anything remains above bit 6, so 300
		// becomes 0xAC then 0x02. The unsigned shift lets a negative long end after 10 bytes.
		while ((value & ~0x7FL) != 0) {
			write((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		write((int) value);
	}

	public void writeVarString(String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// The prefix is the UTF-8 byte count, not the char count.
		writeVarInt(b.length);
		write(b);
	}

}
