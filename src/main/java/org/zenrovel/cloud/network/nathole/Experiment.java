/*
 * Opens one TCP connection from a fixed local host on port 1234 to a peer on port 1234, both hosts
 * settable by system property.
 */
package org.zenrovel.cloud.network.nathole;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Experiment {

    public static void main(String[] args) throws IOException {
    	Socket soc = new Socket();
    	// Binding before connect pins the source port to 1234 instead of an ephemeral one.
    	soc.bind(new InetSocketAddress(System.getProperty("klalb.nathole.local", "host-one.example"), 1234));
    	soc.connect(new InetSocketAddress(System.getProperty("klalb.nathole.peer", "host-two.example"),1234));
    	System.out.println("连接成功");
    }
}
