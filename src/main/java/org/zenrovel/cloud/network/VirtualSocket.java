/*
 * A Socket over a VirtualSocketImpl whose stream getters skip Socket's own stream handling and
 * return the implementation's streams directly. The implementation alone decides what reading and
 * writing do.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public abstract class VirtualSocket extends Socket {
	private VirtualSocketImpl virtualImpl;
	protected VirtualSocketImpl getVirtualImpl() {
		return virtualImpl;
	}
	public VirtualSocket(VirtualSocketImpl si) throws SocketException {
		super(si);
		this.virtualImpl=si;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		return virtualImpl.getInputStream();
	}
	
	@Override
	public OutputStream getOutputStream() throws IOException {
		return virtualImpl.getOutputStream();
	}
}
