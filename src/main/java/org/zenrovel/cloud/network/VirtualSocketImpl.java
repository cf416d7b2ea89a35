/*
 * Redeclares SocketImpl's protected stream getters as public abstract, so VirtualSocket, which is
 * not a SocketImpl, can call them.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketImpl;

public abstract class VirtualSocketImpl extends SocketImpl {
	
	@Override
	public abstract InputStream getInputStream() throws IOException ;
	
	@Override
	public abstract OutputStream getOutputStream() throws IOException;
}
