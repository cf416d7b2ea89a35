/*
 * Contract for one IPv6 network link. It exposes its addresses, neighbors and routes, sends
 * packets toward a given next hop and hands received packets to one consumer as the link plus a
 * packet supplier. It also keeps add/remove registration for state listeners.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.zenrovel.cloud.network.srv6.SRv6Router;

public interface IPv6NetworkLink{
	public SRv6Router getSrv6Router();
	public void setSRv6Router(SRv6Router router);
	public boolean isLoopBack();
	public List<IPv6AddressGroup> getAddressGroups();
	public List<Neighbor> getNeighborsInfo();
	public List<RouteItem> getRouteItems();
	public void sendPacket(IPv6Packet packet,IPv6Address nexthop) throws IOException;
	public String getName();
	public boolean isUp();

	public void setReceiveConsumer(BiConsumer<IPv6NetworkLink, Supplier<IPv6Packet>> consumer);
	
	public void addIPv6LinkStateListener(IPv6LinkStateListener linkstateListener);
	public void removeIPv6LinkStateListener(IPv6LinkStateListener linkstateListener);
	
}
