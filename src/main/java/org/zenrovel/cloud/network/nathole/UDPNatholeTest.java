package org.zenrovel.cloud.network.nathole;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UDPNatholeTest {
	public static ExecutorService exc = Executors.newCachedThreadPool();
	public static void main(String[] args) throws IOException {
		InetAddress addr = InetAddress.getByName(System.getProperty("klalb.nathole.peer", "10.235.16.1"));
		for(int i=1024;i<65536;i++) {
			int localPort = i;
			// A port already in use throws here and is skipped, like the TCP tests.
			MulticastSocket ms;
			try {
				ms= new MulticastSocket(localPort);
			} catch (BindException e) {
				continue;
			}
			ms.setSendBufferSize(65536);
			DatagramPacket fp  = new DatagramPacket(new byte[1], 1,addr,13000);
			ms.send(fp);
			// Waits for a reply on the port just used for sending
			new Thread(()->{
				// Replies over 10 bytes are cut to 10, so getLength never reports more.
				DatagramPacket rp = new DatagramPacket(new byte[10],10);
				try {
					ms.receive(rp);
					System.err.println(rp.getAddress());
					System.err.println(rp.getLength());
					// The first reply on any port ends the program.
					System.exit(0);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}).start();
			System.out.println(i);
		}
	}
	
}
