package org.zenrovel.cloud.network;

/**
 * 网络服务接口
 *
 */
public interface NetworkService {

	/**
	 * 可以监听一个可接受连接的网络地址
	 * 
	 * @param srcSockAddress
	 */
	public void listen(MultipurposeSocketAddress srcSockAddress);

	/**
	 * 取消监听
	 * 
	 * @param srcSockAddress
	 */
	public void unlisten(MultipurposeSocketAddress srcSockAddress);

	/**
	 * 可以主动去连接一个网络地址
	 * 
	 * @param srcSockAddress
	 */
	public void connect(MultipurposeSocketAddress srcSockAddress);

	/**
	 * 取消连接
	 * 
	 * @param srcSockAddress
	 */
	public void unconnect(MultipurposeSocketAddress srcSockAddress);
}
