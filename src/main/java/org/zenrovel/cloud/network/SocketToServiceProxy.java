/*
 * Pairs a socket address parsed from a string with a registered network service looked up by name.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;

public class SocketToServiceProxy extends Proxy{
	private MultipurposeSocketAddress src;
	private NetworkService des;
	public SocketToServiceProxy(String l,String r) {
		src=new MultipurposeSocketAddress(l);
		// Drops r's first and last characters before the registry lookup, so "(x)" looks up "x".
		des=getRegister().get(r.substring(1, r.length()-1));
	}
	public MultipurposeSocketAddress getSrc() {
		return src;
	}
	public NetworkService getDes() {
		return des;
	}
	@Override
	public void close() throws IOException {
		
	}

}
