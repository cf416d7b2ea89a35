/*
 * Builds MinecraftSocketBridge instances between two sockets and adds a KLALBJsonMotdInserter to
 * each bridge's bridgeBA transformer list. The inserter is fed the IPv6 address and port given at
 * construction.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.Socket;

import org.zenrovel.cloud.network.minecraft.KLALBJsonMotdInserter;
import org.zenrovel.cloud.network.minecraft.MinecraftSocketBridge;

public class DefaultMinecraftSocketBridgeFactory extends SocketBridgeFactory {
	private Inet6Address vaddr;
	private int vport;

	public DefaultMinecraftSocketBridgeFactory(Inet6Address tvaddr, int tvport) {
		this.vaddr = tvaddr;
		this.vport = tvport;
	}

	public Inet6Address getVaddr() {
		return vaddr;
	}

	public int getVport() {
		return vport;
	}

	@Override
	public SocketBridge createBridge(Socket first, Socket second) throws IOException {
		MinecraftSocketBridge msb = new MinecraftSocketBridge(first, second);
		// The suppliers read the fields on every call; nothing shown here reassigns them after
		// construction.
		msb.getBridgeBA().getTransformers().add(new KLALBJsonMotdInserter(() -> vaddr, () -> vport));
		return msb;
	}

}
