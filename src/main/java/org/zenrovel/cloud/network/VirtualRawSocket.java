/*
 * A RawSocket that keeps its own reference to the VirtualRawSocketImpl it passes to the
 * superclass, so subclasses can reach it through getVirtualImpl.
 */
package org.zenrovel.cloud.network;

import java.net.Inet6Address;
import java.net.SocketException;

import org.zenrovel.cloud.network.klalb.KLALBVirtualRawSocketImpl;

public class VirtualRawSocket extends RawSocket {

	protected VirtualRawSocketImpl getVirtualImpl() {
		return virtualImpl;
	}

	private VirtualRawSocketImpl virtualImpl;
	protected VirtualRawSocket(VirtualRawSocketImpl virtualImpl) {
		super(virtualImpl);
		this.virtualImpl=virtualImpl;
	}

	/**
	 * The public constructors require the KLALB implementation and an IPv6 bind address; the
	 * protected one accepts any VirtualRawSocketImpl.
	 */
	public VirtualRawSocket(KLALBVirtualRawSocketImpl virtualImpl, Inet6Address bindAddress) throws SocketException {
		super(virtualImpl, bindAddress);
		this.virtualImpl=virtualImpl;
	}

	public VirtualRawSocket(KLALBVirtualRawSocketImpl virtualImpl, Inet6Address bindAddress, int bindProtocol)
			throws SocketException {
		super(virtualImpl, bindAddress, bindProtocol);
		this.virtualImpl=virtualImpl;
	}

}
