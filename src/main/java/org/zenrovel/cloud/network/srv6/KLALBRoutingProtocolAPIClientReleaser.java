/*
 * Cleanup action for a client-side receiver: when run through the inherited Releaser logic, it
 * first closes the send sliding window paired with that client and then detaches the receiver
 * callback from the routing protocol, so no further packets reach it.
 */
package org.zenrovel.cloud.network.srv6;

import java.net.SocketAddress;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.zenrovel.cloud.network.congestion.SendPacketSlidingWindow;
import org.zenrovel.opencl64.Releaser;

class KLALBRoutingProtocolAPIClientReleaser extends Releaser<BiConsumer<SocketAddress, JsonDataPacket>> {

	private KLALBRoutingProtocol routingProtocol;
	private SendPacketSlidingWindow<UUID, JsonDataPacket> window;

	public KLALBRoutingProtocolAPIClientReleaser(KLALBRoutingProtocol protocol,
			BiConsumer<SocketAddress, JsonDataPacket> resource,
			SendPacketSlidingWindow<UUID, JsonDataPacket> window) {
		super(resource);
		this.routingProtocol = protocol;
		this.window = window;
	}

	@Override
	protected void release(BiConsumer<SocketAddress, JsonDataPacket> resource) {

		window.close();

		routingProtocol.removeReceiver(resource);

	}

}
