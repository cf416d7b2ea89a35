/*
 * Each of the three constructors builds a KLALBVirtualRawSocketImpl over the given loopback link.
 * It hands that implementation to VirtualRawSocket, together with whatever bind address and
 * protocol were supplied.
 */
package org.zenrovel.cloud.network.klalb;

import java.net.Inet6Address;
import java.net.SocketException;

import org.zenrovel.cloud.network.VirtualRawSocket;
import org.zenrovel.cloud.network.ipv6.LoopbackIPv6NetworkLink;

public class KLALBVirtualRawSocket extends VirtualRawSocket{
	public KLALBVirtualRawSocket(LoopbackIPv6NetworkLink controller) {
		super(new KLALBVirtualRawSocketImpl(controller));
	}
	public KLALBVirtualRawSocket(LoopbackIPv6NetworkLink controller, Inet6Address bindAddress) throws SocketException {
		super(new KLALBVirtualRawSocketImpl(controller),bindAddress);
	}
	public KLALBVirtualRawSocket(LoopbackIPv6NetworkLink controller, Inet6Address bindAddress, int bindProtocol) throws SocketException {
		super(new KLALBVirtualRawSocketImpl(controller),bindAddress,bindProtocol);
	}
}
