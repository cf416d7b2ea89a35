/*
 * Callbacks a link fires on changes to its online state, addresses or locator.
 */
package org.zenrovel.cloud.network.ipv6;

public interface IPv6LinkStateListener {
	public void onOnlineStateUpdate(IPv6NetworkLink link);
	public void onAddressUpdate(IPv6NetworkLink link);
	public void onLocatorUpdate(IPv6NetworkLink link);
	
}
