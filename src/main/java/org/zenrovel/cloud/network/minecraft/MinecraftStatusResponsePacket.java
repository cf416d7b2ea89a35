/*
 * Carries the server-list JSON as the body of a packet with id 0. readFromStream and writeToStream
 * handle the parent's part first and then the single var-length string, so their order must stay
 * mirrored.
 */
package org.zenrovel.cloud.network.minecraft;

import java.io.IOException;

import org.zenrovel.io.VarDataInputStream;
import org.zenrovel.io.VarDataOutputStream;

/**
 * Clientbound status response (id 0x00): the server-list JSON.
 */
public class MinecraftStatusResponsePacket extends MinecraftPacket {

	private String json;

	public MinecraftStatusResponsePacket() {
		super(true);
	}

	@Override
	public int getId() {
		return 0;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	@Override
	protected void writeToStream(VarDataOutputStream dto) throws IOException {
		super.writeToStream(dto);
		// The JSON is the only field after the parent's part, and readFromStream reads it back
		// from the same position.
		dto.writeVarString(json);
	}

	@Override
	protected void readFromStream(VarDataInputStream din) throws IOException {
		super.readFromStream(din);
		json = din.readVarString();
	}

}
