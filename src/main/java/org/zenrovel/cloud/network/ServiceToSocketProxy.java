/*
 * Pairs a registered network service, looked up by name, with a socket address parsed from a
 * string.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;

public class ServiceToSocketProxy extends Proxy{
	private NetworkService src;
	private MultipurposeSocketAddress des;
	public NetworkService getSrc() {
		return src;
	}
	public MultipurposeSocketAddress getDes() {
		return des;
	}
	public ServiceToSocketProxy(String l,String r) {
		// Drops l's first and last characters before the registry lookup, so "(x)" looks up "x".
		src=getRegister().get(l.substring(1, l.length()-1));
		des=new MultipurposeSocketAddress(r);
	}
	@Override
	public void close() throws IOException {
		
	}
}
