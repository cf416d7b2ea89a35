/*
 * Names a callback taking an IPv6 address and a KLALBPacket, adding no methods.
 */
package org.zenrovel.cloud.network.klalb;

import java.net.Inet6Address;
import java.util.function.BiConsumer;

public interface KLALBPacketConsumer extends BiConsumer<Inet6Address, KLALBPacket> {

}
