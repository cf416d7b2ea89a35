/*
 * An abstract base with no members, which VirtualRawSocket requires for its implementation.
 */
package org.zenrovel.cloud.network;

public abstract class VirtualRawSocketImpl extends RawSocketImpl {
	
	
}
