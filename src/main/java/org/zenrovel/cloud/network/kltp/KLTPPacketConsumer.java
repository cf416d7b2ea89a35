/*
 * Extends the IPv6 packet consumer with the UUID of the KLTP stream it serves.
 */
package org.zenrovel.cloud.network.kltp;

import java.util.UUID;

import org.zenrovel.cloud.network.srv6.IPv6PacketConsumer;

public interface KLTPPacketConsumer extends IPv6PacketConsumer {
	public UUID getStreamUUID();
}
