/*
 * Callback that receives a router and an IPv6 network link through onLinkChanged.
 */
package org.zenrovel.cloud.network.srv6;

import org.zenrovel.cloud.network.ipv6.IPv6NetworkLink;

public interface SRv6RouterListener {
	
	public void onLinkChanged(SRv6Router router,IPv6NetworkLink link);

}
