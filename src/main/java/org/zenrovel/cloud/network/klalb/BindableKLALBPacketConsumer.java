/*
 * A packet consumer that also reports its remote and local addresses and ports; only the local
 * port can be set.
 */
package org.zenrovel.cloud.network.klalb;

import java.net.InetAddress;

public interface BindableKLALBPacketConsumer extends KLALBPacketConsumer {
	 InetAddress getRemoteInetAddress() ;
	 InetAddress getLocalInetAddress() ;
	 int getPort();
	 int getLocalPort();
	 void setLocalPort(int localPort) ;
}
