/*
 * For each local port from 1024 to 32767, starts a non-blocking TCP connect from that port to the
 * peer's port 21000 and closes it. It then starts a thread that listens on that same port and
 * prints each accepted socket.
 */
package org.zenrovel.cloud.network.nathole;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class NatholeTestS {
	public static void main(String[] args) throws IOException {
		for(int i=1024;i<32768;i++) {
			try {
				// Sends an outgoing connection attempt from the local port, then listens on that same port
				SocketChannel sc = SocketChannel.open();
				sc.configureBlocking(false);
				// A port already in use throws BindException here, which skips it without
				// printing.
				sc.bind(new InetSocketAddress("0.0.0.0",i));
				sc.connect(new InetSocketAddress(System.getProperty("klalb.nathole.peer", "203.0.113.10"),21000));
				// The non-blocking connect has only been started; closing releases the port for
				// the listener.
				sc.close();
				final int localPort = i;
				new Thread(()->{
					ServerSocket ssk;
					try {
						ssk = new ServerSocket(localPort);
						while(true) {
							Socket s = ssk.accept();
							System.out.println(s);
						}
					} catch (IOException e) {
						// A listener that fails to bind prints its error and ends only its own
						// thread.
						e.printStackTrace();
					}
				}).start();
				System.out.println(i);
			} catch (BindException e) {
			}
		}
	}
}
