/*
 * Accepts connections on a ServerSocketChannel in a background loop and hands each accepted
 * SocketChannel to a consumer on a thread of its own. Both constructors get or take the server
 * channel and start the loop right away. close stops the loop by clearing the run flag and closing
 * the channel. A connection that arrives while no consumer is set, or whose consumer throws, is
 * closed.
 */
package org.zenrovel.cloud.network;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.function.Consumer;

public class SocketChannelListener implements Closeable, AutoCloseable {
	protected ServerSocketChannel serverSocketChannel;

	public ServerSocketChannel getServerSocketChannel() {
		return serverSocketChannel;
	}

	/**
	 * Run flag of the accept loop. It is volatile so that the false written by close is seen by
	 * the listening thread.
	 */
	private volatile boolean flag = true;

	/**
	 * Volatile so that a consumer set after construction is seen by later handler threads. The
	 * loop is already running when the constructor returns, so connections accepted before setCon
	 * are closed.
	 */
	private volatile Consumer<SocketChannel> con;

	private Runnable r = new Runnable() {
		@Override
		public void run() {
			while (flag) {
				try {
					final SocketChannel soce = serverSocketChannel.accept();
					// A separate handler thread per connection keeps a slow consumer from holding
					// up the next accept.
					ThreadTool.makeVThreadIfSupport("端口请求处理线程", () -> {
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

	public SocketChannelListener(MultipurposeSocketAddress multipurposeSocketAddress) throws IOException {
		this.multipurposeSocketAddress = multipurposeSocketAddress;
		open();
	}

	public SocketChannelListener(ServerSocketChannel tserverSocket) throws IOException {
		this.serverSocketChannel = tserverSocket;
		open();
	}

	protected void open() throws UnknownHostException, IOException {
		if (serverSocketChannel == null)
			serverSocketChannel = multipurposeSocketAddress.listenServerSocketChannel();
		// Reached when the address's listenServerSocketChannel returns null for its type, so the
		// listener never starts without a channel.
		if (serverSocketChannel == null) {
			throw new IOException(multipurposeSocketAddress.getType() + " unsupport SocketChannel");
		}
		ThreadTool.makeVThread("端口监听线程", r).start();
	}

	@Override
	public void close() {
		flag = false;
		if (serverSocketChannel != null) {
			try {
				serverSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.serverSocketChannel = null;
		}
	}

	public MultipurposeSocketAddress getMultipurposeSocketAddress() {
		return multipurposeSocketAddress;
	}

	public Consumer<SocketChannel> getCon() {
		return con;
	}

	public void setCon(Consumer<SocketChannel> con) {
		this.con = con;
	}

}
