/*
 * Runs the same accept-and-dispatch loop over a blocking ServerSocket. Each accepted Socket goes
 * to the consumer on a thread of its own, and the socket is closed if no consumer is set or the
 * consumer throws. The constructors start the loop at once, and close clears the flag and closes
 * the server socket.
 */
package org.zenrovel.cloud.network;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.function.Consumer;

public class SocketListener implements Closeable, AutoCloseable {
	protected ServerSocket serverSocket;

	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	/**
	 * Volatile so that the listening thread sees close clear it.
	 */
	private volatile boolean flag = true;

	private volatile Consumer<Socket> con;

	private Runnable r = new Runnable() {
		@Override
		public void run() {
			while (flag) {
				try {
					// Closing the server socket makes this accept throw SocketException. The empty
					// catch swallows it, and the loop then sees the cleared flag and exits.
					final Socket soce = serverSocket.accept();
					ThreadTool.makeVThreadIfSupport("端口监听线程", () -> {
						if (con != null) {
							try {
								con.accept(soce);
							} catch (Exception e1) {
								e1.printStackTrace();
								try {
									soce.close();
								} catch (IOException er) {
									er.printStackTrace();
								}
							}
						} else {
							try {
								soce.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}).start();
				} catch (SocketException e) {

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	private MultipurposeSocketAddress multipurposeSocketAddress;

	public SocketListener(MultipurposeSocketAddress multipurposeSocketAddress) throws IOException {
		this.multipurposeSocketAddress = multipurposeSocketAddress;
		open();
	}

	public SocketListener(ServerSocket tserverSocket) throws IOException {
		this.serverSocket = tserverSocket;
		open();
	}

	protected void open() throws UnknownHostException, IOException {
		// Only the address constructor arrives here with a null socket. The other constructor
		// supplies its own socket.
		if (serverSocket == null)
			serverSocket = multipurposeSocketAddress.listenServerSocket();
		ThreadTool.makeVThread("端口监听线程", r).start();
	}

	@Override
	public void close() {
		flag = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.serverSocket = null;
		}
	}

	public MultipurposeSocketAddress getMultipurposeSocketAddress() {
		return multipurposeSocketAddress;
	}

	public Consumer<Socket> getCon() {
		return con;
	}

	public void setCon(Consumer<Socket> con) {
		this.con = con;
	}

}
