/*
 * Cleanup action for the API server: when the inherited Releaser logic runs it, it removes the
 * server's receiver callback from the routing protocol, so the protocol stops dispatching packets
 * to it.
 */
package org.zenrovel.cloud.network.srv6;

import java.net.SocketAddress;
import java.util.function.BiConsumer;

import org.zenrovel.opencl64.Releaser;

class KLALBRoutingProtocolAPIServerReleaser extends Releaser<BiConsumer<SocketAddress, JsonDataPacket>> {

	private KLALBRoutingProtocol routingProtocol;

	public KLALBRoutingProtocolAPIServerReleaser(KLALBRoutingProtocol protocol,
			BiConsumer<SocketAddress, JsonDataPacket> resource) {
		super(resource);
		this.routingProtocol = protocol;
	}

	@Override
	protected void release(BiConsumer<SocketAddress, JsonDataPacket> resource) {
		routingProtocol.removeReceiver(resource);
	}

}
