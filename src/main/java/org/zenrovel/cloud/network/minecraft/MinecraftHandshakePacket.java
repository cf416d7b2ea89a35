/*
 * Parses and writes the first packet a client sends. MinecraftPacket.read builds it in the
 * HANDSHAKE state for the serverbound direction, and getNextState exposes the state the client
 * asks for.
 */
package org.zenrovel.cloud.network.minecraft;

import java.io.IOException;

import org.zenrovel.io.VarDataInputStream;
import org.zenrovel.io.VarDataOutputStream;

/**
 * Serverbound handshake (id 0x00): protocol version, server host and port, and the next state
 * (1 status, 2 login, 3 transfer).
 */
public class MinecraftHandshakePacket extends MinecraftPacket {

	private int protocolVersion;
	private String host;
	private int port;
	private int nextState;

	public MinecraftHandshakePacket() {
		// Marked as solved, so the inherited code writes and checks id 0 ahead of the fields.
		super(true);
	}

	public MinecraftHandshakePacket(int protocolVersion, String host, int port, int nextState) {
		super(true);
		this.protocolVersion = protocolVersion;
		this.host = host;
		this.port = port;
		this.nextState = nextState;
	}

	@Override
	public int getId() {
		return 0;
	}

	public int getNextState() {
		return nextState;
	}

	@Override
	protected void writeToStream(VarDataOutputStream dto) throws IOException {
		super.writeToStream(dto);
		dto.writeVarInt(protocolVersion);
		dto.writeVarString(host);
		// writeShort keeps the low 16 bits and the reader treats them as unsigned, so port 50000
		// goes out as C3 50 and reads back as 50000 rather than -15536.
		dto.writeShort(port);
		dto.writeVarInt(nextState);
	}

	@Override
	protected void readFromStream(VarDataInputStream din) throws IOException {
		super.readFromStream(din);
		protocolVersion = din.readVarInt();
		host = din.readVarString();
		port = din.readUnsignedShort();
		nextState = din.readVarInt();
	}

}
