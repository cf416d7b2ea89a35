/*
 * Carries a packet body as raw bytes without decoding it: reading fills a buffer with what one
 * read call returns, and writing sends back exactly that many bytes.
 */
package org.zenrovel.cloud.network.minecraft;

import java.io.IOException;

import org.zenrovel.io.VarDataInputStream;
import org.zenrovel.io.VarDataOutputStream;

public class MinecraftUnsolvedPacket extends MinecraftPacket {

	/**
	 * The default buffer is 8192 bytes, and length equals the whole buffer until a read sets it.
	 */
	private byte[] data;
	private int length;

	public byte[] getData() {
		return data;
	}

	public int getLenth() {
		return length;
	}

	public MinecraftUnsolvedPacket() {
		super(false);
		data = new byte[8192];
		length = data.length;
	}

	public MinecraftUnsolvedPacket(byte[] data, int length) {
		super(false);
		this.data = data;
		this.length = length;
	}

	@Override
	protected void writeToStream(VarDataOutputStream dto) throws IOException {
		super.writeToStream(dto);
		dto.write(data, 0, length);
	}

	@Override
	protected void readFromStream(VarDataInputStream din) throws IOException {
		super.readFromStream(din);
		// A single read call sets length, at most data.length; writeToStream later sends that many
		// bytes from the start of data.
		length = din.read(data);
	}

}
