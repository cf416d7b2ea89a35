/*
 * Starts one pooled task for each local port from 1024 to 65535; each binds that port and tries a
 * TCP connect to the peer's port 10400, and the first success exits the process.
 */
package org.zenrovel.cloud.network.nathole;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NatholeTestC {
	public static ExecutorService exc = Executors.newCachedThreadPool();
	public static void main(String[] args) throws IOException {
		// Tries every local port until one of them gets through to the remote side
		for(int i=1024;i<65536;i++) {
			int localPort = i;
			exc.execute(()->{
				try {
					Socket s = new Socket();
					System.out.println(localPort);
					s.bind(new InetSocketAddress("0.0.0.0",localPort));
					// The 100 ms timeout keeps each task short; every failure, including a port
					// already bound, is swallowed.
					s.connect(new InetSocketAddress(System.getProperty("klalb.nathole.peer", "10.235.16.1"),10400),100);
					System.out.println("成功！");
					// Exiting here ends all other tasks still running or queued.
					System.exit(0);
				} catch (IOException e) {
				}
			});
		}
	}

}
