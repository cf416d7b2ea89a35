/*
 * Joins two sockets with Minecraft-aware stream bridges, one per direction, that share one pair of
 * protocol contexts, so what each bridge learns about a side is seen by the bridge running the
 * other way.
 */
package org.zenrovel.cloud.network.minecraft;

import java.io.IOException;
import java.net.Socket;

import org.zenrovel.cloud.network.SocketBridge;

public class MinecraftSocketBridge extends SocketBridge {

	/**
	 * mpca belongs to side A and is built with true; mpcb belongs to side B and is built with
	 * false.
	 */
	private MinecraftProtocolContext mpca;
	private MinecraftProtocolContext mpcb;

	public MinecraftSocketBridge(Socket socketA, Socket socketB) throws IOException {
		super(socketA, socketB);
	}

	@Override
	protected void createStreamBridge() throws IOException {
		// Contexts are created only once, so if this runs again the new bridges reuse the same two
		// objects.
		if (mpca == null) {
			mpca = new MinecraftProtocolContext(true);
		}
		if (mpcb == null) {
			mpcb = new MinecraftProtocolContext(false);
		}
		// Each bridge gets the context of the side it reads from and of the side it writes to, so
		// the two bridges hold the same pair in swapped roles; the last flag is true only for A to
		// B.
		bridgeAB = new MinecraftStreamBridge(socketA.getInputStream(), mpca, socketB.getOutputStream(), mpcb, true);
		bridgeBA = new MinecraftStreamBridge(socketB.getInputStream(), mpcb, socketA.getOutputStream(), mpca, false);
	}

	public MinecraftProtocolContext getMpca() {
		return mpca;
	}

	public MinecraftProtocolContext getMpcb() {
		return mpcb;
	}

	@Override
	public MinecraftStreamBridge getBridgeAB() {
		return (MinecraftStreamBridge) super.getBridgeAB();
	}

	@Override
	public MinecraftStreamBridge getBridgeBA() {
		return (MinecraftStreamBridge) super.getBridgeBA();
	}

}
