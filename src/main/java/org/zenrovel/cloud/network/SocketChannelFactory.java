package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * Abstract source of client channels. Only the no-argument form has a default; every variant that
 * connects or binds is left to subclasses.
 */
public abstract class SocketChannelFactory {
	/**
	 * 创建新的套接字通道
	 * @return 套接字通道
	 * @throws IOException IO异常
	 */
	public SocketChannel createSocketChannel() throws IOException{
		// The channel is open, unconnected and unbound, and it starts in blocking mode.
		return SocketChannel.open();
	}
	
	/**
	 * 创建新的套接字通道
	 * @param host 要连接到的主机名
	 * @param port 要连接到的端口
	 * @return 套接字通道
	 * @throws IOException IO异常
	 * @throws UnknownHostException 传入的IP地址无效
	 */
	public abstract SocketChannel createSocketChannel(String host, int port)
            throws IOException, UnknownHostException;
	
	/**
	 * 创建新的套接字通道
	 * @param address 要连接到的IP地址
	 * @param port 要连接到的端口
	 * @return 套接字通道
	 * @throws IOException IO异常
	 */
	public abstract SocketChannel createSocketChannel(InetAddress address,int port)throws IOException;
	
	/**
	 * 创建新的套接字通道
	 * @param host 要连接到的主机名
	 * @param port 要连接到的端口
	 * @param localAddr 要将套接字绑定到的本地地址
	 * @param localPort 要将套接字绑定到的本地端口
	 * @return 套接字通道
	 * @throws IOException IO异常
	 * @throws UnknownHostException 传入的IP地址无效
	 */
	public abstract SocketChannel createSocketChannel(String host, int port,
            InetAddress localAddr, int localPort) throws IOException, UnknownHostException;
	
	/**
	 * 创建新的套接字通道
	 * @param address 要连接到的IP地址
	 * @param port 要连接到的端口
	 * @param localAddr 要将套接字绑定到的本地地址
	 * @param localPort 要将套接字绑定到的本地端口
	 * @return 套接字通道
	 * @throws IOException IO异常
	 */
	public abstract SocketChannel createSocketChannel(InetAddress address, int port,
            InetAddress localAddr, int localPort) throws IOException;
}
