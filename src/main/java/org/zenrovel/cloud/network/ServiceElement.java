/*
 * Parses a service spec of the form protocol$address, or a bare address, and toString writes it
 * back in the same form.
 */
package org.zenrovel.cloud.network;

import java.net.UnknownHostException;

public class ServiceElement{
	public String name;
	public String protocol;
	public MultipurposeSocketAddress ipport;
	public ServiceElement(String ini) throws UnknownHostException {
		String[] t=ini.split("\\$");
		// A spec without '$' splits into one part, so the protocol is left empty.
		if(t.length==1) {
			this.protocol="";
			this.ipport=new MultipurposeSocketAddress(t[0]);
		}else{
			this.protocol=t[0];
			this.ipport=new MultipurposeSocketAddress(t[1]);
		}
	}
	public ServiceElement() {
	
	}
	
	@Override
	public String toString() {
		return protocol.isEmpty()?ipport.toString():protocol+"$"+ipport;
	}
}
