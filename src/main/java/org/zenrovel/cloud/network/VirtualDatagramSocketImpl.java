/*
 * Abstract DatagramSocketImpl base for VirtualDatagramSocket; it adds nothing.
 */
package org.zenrovel.cloud.network;

import java.net.DatagramSocketImpl;

public abstract class VirtualDatagramSocketImpl extends DatagramSocketImpl{
}
