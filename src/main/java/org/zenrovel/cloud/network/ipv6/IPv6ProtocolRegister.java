/*
 * Single-method hook taking an IPv6Packet, returning a boolean, possibly throwing IOException.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.IOException;

public interface IPv6ProtocolRegister {
	public boolean onaccept(IPv6Packet packet) throws IOException;
}
