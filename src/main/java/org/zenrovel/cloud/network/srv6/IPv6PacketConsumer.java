/*
 * A callback that takes an IPv6Packet and may throw IOException.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;

import org.zenrovel.cloud.network.ipv6.IPv6Packet;

public interface IPv6PacketConsumer {
	public void accept(IPv6Packet instance) throws IOException;
}
