/*
 * Receives IPv6 packets one at a time; accept may throw IOException.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;

import org.zenrovel.cloud.network.ipv6.IPv6Packet;

public interface PacketConsumer {
	public void accept(IPv6Packet ipp) throws IOException;
}
