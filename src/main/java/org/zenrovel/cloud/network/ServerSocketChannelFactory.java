package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * Abstract source of server channels. Only the no-argument form has a default; every variant that
 * binds a port is left to subclasses.
 */
public abstract class ServerSocketChannelFactory {
	/**
	 * 创建新的服务器流套接字通道
	 * @return 服务器流套接字通道
	 * @throws IOException IO异常
	 */
	public ServerSocketChannel createServerSocketChannel() throws IOException{
		// The channel is opened but not bound, so it cannot accept connections until it is bound.
		return ServerSocketChannel.open();
	};
	
	/**
	 * 创建新的服务器流套接字通道
	 * @param port 监听的端口
	 * @return 服务器流套接字通道
	 * @throws IOException IO异常
	 */
	public abstract ServerSocketChannel createServerSocketChannel(int port) throws IOException;
	
	/**
	 * 创建新的服务器流套接字通道
	 * @param port 监听的端口
	 * @param backlog 请求队列的长度
	 * @return 服务器流套接字通道
	 * @throws IOException IO异常
	 */
	public abstract ServerSocketChannel createServerSocketChannel(int port,int backlog) throws IOException;
	
	/**
	 * 创建新的服务器流套接字通道
	 * @param port 监听的端口
	 * @param backlog 请求队列的长度
	 * @param bindAddr 要将此套接字绑定到的本地IP地址
	 * @return 服务器流套接字通道
	 * @throws IOException IO异常
	 */
	public abstract ServerSocketChannel createServerSocketChannel(int port, int backlog, InetAddress bindAddr) throws IOException;
	
}
