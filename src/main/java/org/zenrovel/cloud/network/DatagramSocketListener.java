/*
 * Accepts DatagramSocket connections from a DatagramServerSocket on a background thread and passes
 * each one to a Consumer on its own thread. The socket is either passed in directly or obtained
 * from a MultipurposeSocketAddress. Either constructor starts the accept thread at once, and close
 * stops the loop and closes the socket.
 */
package org.zenrovel.cloud.network;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.function.Consumer;

public class DatagramSocketListener implements Closeable, AutoCloseable {
	private DatagramServerSocket serverSocket;

	public DatagramServerSocket getDatagramServerSocket() {
		return serverSocket;
	}

	/**
	 * Checked before each accept; close sets it to false, so the loop exits once the current
	 * accept returns.
	 */
	private volatile boolean flag = true;
	private Consumer<DatagramSocket> con;
	private Runnable r = new Runnable() {
		@Override
		public void run() {
			while (flag) {
				try {
					DatagramSocket soce;
					soce = serverSocket.accept();
					// The lambda reads con when the handler thread runs, so setCon must be called
					// before any socket is accepted.
					ThreadTool.makeVThreadIfSupport("端口监听处理线程", () -> con.accept(soce)).start();
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	private MultipurposeSocketAddress multipurposeSocketAddress;
	public DatagramSocketListener(MultipurposeSocketAddress multipurposeSocketAddress) throws IOException {
		this.multipurposeSocketAddress = multipurposeSocketAddress;
		open();
	}
	public DatagramSocketListener(DatagramServerSocket tserverSocket) throws IOException {
		this.serverSocket = tserverSocket;
		open();
	}
	private void open() throws IOException {
		if (serverSocket == null) {
			this.serverSocket = multipurposeSocketAddress.listenDatagramServerSocket();
		}
		ThreadTool.makePThreadIfSupport("端口监听线程", r).start();
	}
	@Override
	public void close() {
		flag = false;
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket=null;
		}
	}
	public MultipurposeSocketAddress getMultipurposeSocketAddress() {
		return multipurposeSocketAddress;
	}
	public Consumer<DatagramSocket> getCon() {
		return con;
	}
	public void setCon(Consumer<DatagramSocket> con) {
		this.con = con;
	}

}
