/*
 * Holds an IPv6Address and a port as an immutable value and converts it to and from strings, byte
 * arrays, ByteBuffers and InetSocketAddress. Every factory ends in the constructor, so each
 * instance has a non-null address and a port in 0–65535. The binary form is 18 bytes: the 16
 * address bytes written by IPv6Address, then the port as two bytes. Address queries such as
 * loopback, multicast and network membership delegate to the wrapped address, and equality
 * compares address and port.
 */
package org.zenrovel.cloud.network;

import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.ipv6.IPv6Address;

public final class IPv6SocketAddress {

	private static final long serialVersionUID = 1L;
	private final IPv6Address address;
	private final int port;

	// IPv6通配符地址常量
	public static final IPv6SocketAddress ANY = new IPv6SocketAddress(IPv6Address.UNSPECIFIED, 0);

	/**
	 * 构造函数
	 *
	 * @param address IPv6地址
	 * @param port    端口号 (0-65535)
	 */
	public IPv6SocketAddress(IPv6Address address, int port) {
		if (address == null) {
			throw new IllegalArgumentException("Address cannot be null");
		}
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("Port out of range: " + port);
		}
		this.address = address;
		this.port = port;
	}

	/**
	 * 使用IPv6Address和端口号创建IPv6SocketAddress
	 */
	public static IPv6SocketAddress valueOf(IPv6Address address, int port) {
		return new IPv6SocketAddress(address, port);
	}

	/**
	 * 使用128位IPv6地址和端口号创建IPv6SocketAddress
	 */
	public static IPv6SocketAddress valueOf(long high, long low, int port) {
		return new IPv6SocketAddress(IPv6Address.valueOf(high, low), port);
	}

	/**
	 * 使用16字节数组和端口号创建IPv6SocketAddress
	 */
	public static IPv6SocketAddress valueOf(byte[] addressBytes, int port) {
		return new IPv6SocketAddress(IPv6Address.valueOf(addressBytes), port);
	}

	/**
	 * 从ByteBuffer读取IPv6地址和端口
	 */
	public static IPv6SocketAddress valueOf(ByteBuffer buffer) {
		// Relative reads advance the position by 18 bytes and follow the buffer's own byte order.
		if (buffer.remaining() < 18) {
			throw new IllegalArgumentException("Buffer must have at least 18 bytes remaining");
		}
		long high = buffer.getLong();
		long low = buffer.getLong();
		// The mask turns the signed short into an unsigned port, e.g. a stored 0xFFFF reads as -1
		// and becomes 65535.
		int port = buffer.getShort() & 0xFFFF;
		return valueOf(high, low, port);
	}

	/**
	 * 从ByteBuffer的指定位置读取IPv6地址和端口
	 */
	public static IPv6SocketAddress valueOf(int offset, ByteBuffer buffer) {
		// Absolute reads leave the position unchanged, so offset + 18 must not exceed the limit.
		if (buffer.limit() < offset + 18) {
			throw new IllegalArgumentException("Buffer too small");
		}
		long high = buffer.getLong(offset);
		long low = buffer.getLong(offset + 8);
		int port = buffer.getShort(offset + 16) & 0xFFFF;
		return valueOf(high, low, port);
	}

	/**
	 * 从InetSocketAddress创建IPv6SocketAddress
	 */
	public static IPv6SocketAddress valueOf(java.net.InetSocketAddress inetSocketAddress) {
		if (inetSocketAddress == null) {
			throw new IllegalArgumentException("InetSocketAddress cannot be null");
		}
		IPv6Address addr = IPv6Address.valueOf(inetSocketAddress.getAddress());
		int port = inetSocketAddress.getPort();
		return new IPv6SocketAddress(addr, port);
	}

	/**
	 * 从格式为 "地址:端口" 的字符串创建IPv6SocketAddress 例如: "2001:0db8::1:8080" 或
	 * "[2001:0db8::1]:8080"
	 */
	public static IPv6SocketAddress valueOf(String socketAddress) {
		if (socketAddress == null || socketAddress.isEmpty()) {
			throw new IllegalArgumentException("Invalid socket address string");
		}

		try {
			// 处理带方括号的IPv6地址: [2001:0db8::1]:8080
			if (socketAddress.startsWith("[")) {
				int closeBracket = socketAddress.indexOf(']');
				if (closeBracket == -1) {
					throw new IllegalArgumentException("Invalid IPv6 socket address format");
				}

				String ipPart = socketAddress.substring(1, closeBracket);
				// For "[::1]:8080" this yields ipPart "::1" and portPart ":8080"; text after ']'
				// that does not start with a colon is rejected.
				String portPart = socketAddress.substring(closeBracket + 1);

				if (!portPart.startsWith(":")) {
					throw new IllegalArgumentException("Invalid IPv6 socket address format");
				}

				IPv6Address address = IPv6Address.valueOf(ipPart);
				int port = Integer.parseInt(portPart.substring(1));
				return valueOf(address, port);
			}

			// 处理没有方括号的IPv6地址: 2001:0db8::1:8080
			int lastColon = socketAddress.lastIndexOf(':');
			// Without brackets, the text after the last colon is taken as the port, so
			// "2001:db8::1:8080" splits into "2001:db8::1" and 8080.
			if (lastColon == -1) {
				throw new IllegalArgumentException("Invalid IPv6 socket address format");
			}

			String ipPart = socketAddress.substring(0, lastColon);
			String portPart = socketAddress.substring(lastColon + 1);

			IPv6Address address = IPv6Address.valueOf(ipPart);
			int port = Integer.parseInt(portPart);
			return valueOf(address, port);

		} catch (Exception e) {
			// Parse failures from IPv6Address, Integer.parseInt or the constructor's range check
			// all surface as IllegalArgumentException carrying the input text.
			throw new IllegalArgumentException("Invalid IPv6 socket address: " + socketAddress, e);
		}
	}

	/**
	 * 从域名和端口创建未解析的IPv6SocketAddress
	 */
	public static IPv6SocketAddress createUnresolved(String hostname, int port) throws java.net.UnknownHostException {
		if (hostname == null || hostname.isEmpty()) {
			throw new IllegalArgumentException("Hostname cannot be null or empty");
		}

		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("Port out of range: " + port);
		}
		// The hostname is passed unchanged to IPv6Address.valueOf; the port check repeats the
		// constructor's.
		return new IPv6SocketAddress(IPv6Address.valueOf(hostname), port);
	}

	/**
	 * 获取IPv6地址
	 */
	public IPv6Address getAddress() {
		return address;
	}

	/**
	 * 获取端口号
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 转换为18字节数组（16字节地址加2字节端口）
	 */
	public byte[] toByteArray() {
		byte[] bytes = new byte[18];
		toByteArray(bytes, 0);
		return bytes;
	}

	/**
	 * 写入到字节数组的指定位置
	 */
	public void toByteArray(byte[] dest, int offset) {
		// Needs 18 bytes from offset: 16 for the address, 2 for the port.
		if (dest.length - offset < 18) {
			throw new IllegalArgumentException("Destination array too small");
		}
		address.toByteArray(dest, offset);
		// High byte first, so port 8080 (0x1F90) is stored as 0x1F at offset+16 and 0x90 at
		// offset+17.
		dest[offset + 16] = (byte) (port >> 8);
		dest[offset + 17] = (byte) port;
	}

	/**
	 * 写入到ByteBuffer
	 */
	public void writeTo(ByteBuffer buffer) {
		address.writeTo(buffer);
		// The cast keeps the low 16 bits, so ports above 32767 are stored as negative shorts and
		// come back through the 0xFFFF mask in valueOf.
		buffer.putShort((short) port);
	}

	/**
	 * 写入到ByteBuffer的指定位置
	 */
	public void writeTo(int offset, ByteBuffer buffer) {
		address.writeTo(offset, buffer);
		// Absolute writes leave the buffer position unchanged, and the port follows the 16 address
		// bytes.
		buffer.putShort(offset + 16, (short) port);
	}

	/**
	 * 转换为java.net.InetSocketAddress
	 */
	public InetSocketAddress toInetSocketAddress() {
		Inet6Address inet6Addr = address.toInet6Address();
		return new InetSocketAddress(inet6Addr, port);
	}

	/**
	 * 检查是否为通配符地址 (::0:0)
	 */
	public boolean isWildcardAddress() {
		// A nonzero port makes this false even when the address is unspecified.
		return address.equals(IPv6Address.UNSPECIFIED) && port == 0;
	}

	/**
	 * 检查是否为环回地址 (::1:端口)
	 */
	public boolean isLoopbackAddress() {
		return address.isLoopbackAddress();
	}

	/**
	 * 检查是否为多播地址
	 */
	public boolean isMulticastAddress() {
		return address.isMulticastAddress();
	}

	/**
	 * 检查是否为链路本地地址
	 */
	public boolean isLinkLocalAddress() {
		return address.isLinkLocalAddress();
	}

	/**
	 * 检查是否为站点本地地址 (fec0::/10)
	 */
	public boolean isSiteLocalAddress() {
		return address.isSiteLocalAddress();
	}

	/**
	 * 获取多播范围
	 */
	public int getMulticastScope() {
		return address.getMulticastScope();
	}

	/**
	 * 检查地址是否在指定的网络中
	 *
	 * @param network      网络地址
	 * @param prefixLength 前缀长度
	 * @return 如果地址在网络中返回true
	 */
	public boolean isInNetwork(IPv6Address network, int prefixLength) {
		return address.isInNetwork(network, prefixLength);
	}

	/**
	 * 应用掩码获取网络地址
	 */
	public IPv6SocketAddress maskWith(IPv6Address mask) {
		// Only the address is masked; the port is carried over unchanged.
		return valueOf(address.maskWith(mask), port);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + port;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Because the class is final, this matches only other IPv6SocketAddress instances.
		if (getClass() != obj.getClass()) {
			return false;
		}
		IPv6SocketAddress other = (IPv6SocketAddress) obj;
		if (address == null) {
			if (other.address != null) {
				return false;
			}
		} else if (!address.equals(other.address)) {
			return false;
		}
		if (port != other.port) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Brackets keep the address's colons apart from the port, the form valueOf(String) parses
		// first.
		return "[" + address.toString() + "]:" + port;
	}

	/**
	 * 返回简洁的字符串表示形式
	 */
	public String toCompressedString() {
		return "[" + address.toCompressedString() + "]:" + port;
	}
}
