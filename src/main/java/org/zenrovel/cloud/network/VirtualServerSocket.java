/*
 * A ServerSocket built on a VirtualSocketImpl that keeps the implementation for subclasses and
 * narrows accept so that subclasses must return a VirtualSocket.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.ServerSocket;

public abstract class VirtualServerSocket extends ServerSocket {
	
	private VirtualSocketImpl virtualImpl;
	public VirtualServerSocket(VirtualSocketImpl si) throws IOException {
		super(si);
		this.virtualImpl=si;
	}

	protected VirtualSocketImpl getVirtualImpl() {
		return virtualImpl;
	}
	
	@Override
	public abstract VirtualSocket accept() throws IOException;
}
