/*
 * Abstract base joining the IPv6 link base class to the controlled-link interface, adding no
 * members of its own.
 */
package org.zenrovel.cloud.network.klalb;

import org.zenrovel.cloud.network.ipv6.AbstractIPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.ControlledIPv6NetworkLink;

public abstract class AbstractControlledIPv6NetworkLink extends AbstractIPv6NetworkLink implements ControlledIPv6NetworkLink {

}
