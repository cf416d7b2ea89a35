/*
 * Serverbound status request with id 0 and no body. It passes true to the parent and is written
 * right after a handshake whose next state is status.
 */
package org.zenrovel.cloud.network.minecraft;

/**
 * Serverbound status request (id 0x00, no fields).
 */
public class MinecraftStatusRequestPacket extends MinecraftPacket {

	public MinecraftStatusRequestPacket() {
		super(true);
	}

	@Override
	public int getId() {
		return 0;
	}

}
