/*
 * Holds one 128-bit IPv6 address as two immutable longs and converts it to and from byte arrays,
 * ByteBuffers, strings and java.net addresses. Every valueOf factory ends in one of the
 * constructors, and the byte-level readers and writers share one big-endian layout, so
 * toByteArray, writeTo and the array and buffer readers round-trip each other. The type tests,
 * prefix masks and subnet checks work on the two longs with bit masks. Ordering treats the pair as
 * one unsigned 128-bit number.
 */
package org.zenrovel.cloud.network.ipv6;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.klalb.KLALBUtils;

public final class IPv6Address implements Comparable<IPv6Address> {
    
    /**
     * Holds bytes 0 to 7 of the address with byte 0 in the top bits; low holds bytes 8 to 15 the
     * same way.
     */
    private final long high;
    private final long low;
    
    public static final IPv6Address LOOPBACK;
    public static final IPv6Address UNSPECIFIED;
    public static final IPv6Address LOCALHOST;
    
    static {
        LOOPBACK = new IPv6Address(0, 1);
        UNSPECIFIED = new IPv6Address(0, 0);
        // LOCALHOST is the very same instance as LOOPBACK (::1), so the two are both equal and
        // identical.
        LOCALHOST = LOOPBACK;
    }

    
    /**
     * An IPv4-mapped address has its whole first 64 bits zero; together with the prefix below it
     * marks ::ffff:a.b.c.d.
     */
    private static final long IPV4_MAPPED_HIGH = 0x0L;
    // ::ffff:0:0/96
    private static final long IPV4_MAPPED_LOW_PREFIX = 0x0000FFFF00000000L;
    
    /**
     * Takes the halves as given with no check, since every pair of longs is a valid 128-bit
     * address.
     */
    public IPv6Address(long high, long low) {
        this.high = high;
        this.low = low;
    }
    
    public IPv6Address(Inet6Address address) {
        this(address.getAddress());
    }
    
    /**
     * Any length other than 16 is rejected, so a 4-byte IPv4 address has to go through
     * valueOf(InetAddress). Each byte is masked with 0xFF before widening to stop sign extension;
     * without it a byte such as 0xFE would fill the upper bits with ones.
     */
    public IPv6Address(byte[] bytes) {
        if (bytes.length != 16) {
            throw new IllegalArgumentException("IPv6 address must be 16 bytes");
        }
        
        // 大端序转换（网络字节序）
        this.high = ((long)(bytes[0] & 0xFF) << 56) |
                   ((long)(bytes[1] & 0xFF) << 48) |
                   ((long)(bytes[2] & 0xFF) << 40) |
                   ((long)(bytes[3] & 0xFF) << 32) |
                   ((long)(bytes[4] & 0xFF) << 24) |
                   ((long)(bytes[5] & 0xFF) << 16) |
                   ((long)(bytes[6] & 0xFF) << 8) |
                   ((long)(bytes[7] & 0xFF));
        
        this.low = ((long)(bytes[8] & 0xFF) << 56) |
                  ((long)(bytes[9] & 0xFF) << 48) |
                  ((long)(bytes[10] & 0xFF) << 40) |
                  ((long)(bytes[11] & 0xFF) << 32) |
                  ((long)(bytes[12] & 0xFF) << 24) |
                  ((long)(bytes[13] & 0xFF) << 16) |
                  ((long)(bytes[14] & 0xFF) << 8) |
                  ((long)(bytes[15] & 0xFF));
    }
    
    public static IPv6Address valueOf(long high,long low) {
    	return new IPv6Address(high,low);
    }

	public static IPv6Address valueOf(byte[] ipv6) {
		return new IPv6Address(ipv6);
	}
	
	/**
	 * This is a relative read: it consumes 16 bytes and moves the position. getLong follows the
	 * buffer's byte order, so only a big-endian buffer (the default) gives network order.
	 */
	public static IPv6Address valueOf(ByteBuffer buffer) {
		if(buffer.remaining()<16) {
			throw new IllegalArgumentException("Buffer must have at least 16 bytes remaining");
		}
		long high = buffer.getLong();
		long low = buffer.getLong();
		return valueOf(high,low);
	}
	
	/**
	 * This is an absolute read at offset and offset+8 that leaves the position unchanged. There is
	 * no remaining-bytes check here, so a short buffer fails inside getLong with
	 * IndexOutOfBoundsException.
	 */
	public static IPv6Address valueOf(int offset,ByteBuffer buffer) {
		long high = buffer.getLong(offset);
		long low = buffer.getLong(offset+8);
		return valueOf(high,low);
	}
	
	/**
	 * Parsing is left to InetAddress.getByName and the result is cast to Inet6Address; normalized
	 * is just the input string as given.
	 */
	public static IPv6Address valueOf(String ipString) throws UnknownHostException {
		if (ipString == null || ipString.isEmpty()) {
			throw new IllegalArgumentException("Invalid IPv6 address string");
		}
		String normalized = ipString;
		return new IPv6Address((Inet6Address) Inet6Address.getByName(normalized));
	}
	
	public static IPv6Address valueOf(InetAddress inetAddress) {
		if(inetAddress==null) {
			throw new IllegalArgumentException("InetAddress cannot be null");
		}
		byte[] bytes = inetAddress.getAddress();
		if(bytes.length==4) {
			long high = 0;
			long low = IPV4_MAPPED_LOW_PREFIX | 
				((long)(bytes[0] & 0xff) << 24) |
				((long)(bytes[1] & 0xff) << 16) |
				((long)(bytes[2] & 0xff) << 8) |
				((long)(bytes[3] & 0xff));
				return IPv6Address.valueOf(high, low);
		}else {
			return IPv6Address.valueOf(bytes);
		}
	}
    
    public long getHigh() { return high; }
    public long getLow() { return low; }
    
    public byte[] toByteArray() {
        byte[] bytes = new byte[16];
        toByteArray(bytes,0);
        return bytes;
    }
    
    /**
     * Writes 16 big-endian bytes starting at offset, the exact inverse of the byte-array
     * constructor.
     */
    public void toByteArray(byte[] dest,int offset) {
    	if(dest.length-offset<16) {
    		throw new IllegalArgumentException("Destination array too small");
    	}
        // 高64位
        dest[offset] = (byte)(high >> 56);
        dest[offset + 1] = (byte)(high >> 48);
        dest[offset + 2] = (byte)(high >> 40);
        dest[offset + 3] = (byte)(high >> 32);
        dest[offset + 4] = (byte)(high >> 24);
        dest[offset + 5] = (byte)(high >> 16);
        dest[offset + 6] = (byte)(high >> 8);
        dest[offset + 7] = (byte)high;
        // 低64位
        dest[offset + 8] = (byte)(low >> 56);
        dest[offset + 9] = (byte)(low >> 48);
        dest[offset + 10] = (byte)(low >> 40);
        dest[offset + 11] = (byte)(low >> 32);
        dest[offset + 12] = (byte)(low >> 24);
        dest[offset + 13] = (byte)(low >> 16);
        dest[offset + 14] = (byte)(low >> 8);
        dest[offset + 15] = (byte)low;
    }
    
    /**
     * This is a relative write of 16 bytes that moves the position. It uses the buffer's byte
     * order, so valueOf(ByteBuffer) on a buffer with the same order reads the address back.
     */
    public void writeTo(ByteBuffer buffer) {
        // 写入高64位
        buffer.putLong(high);
        // 写入低64位
        buffer.putLong(low);
    }
    
    /**
     * This is an absolute write at offset and offset+8; the buffer position stays where it was.
     */
    public void writeTo(int offset,ByteBuffer buffer) {
    	buffer.putLong(offset, high);
    	buffer.putLong(offset+8, low);
    }
    
    @Override
    public String toString() {
    	try {
    		return Inet6Address.getByAddress(toByteArray()).getHostAddress();
    	} catch (UnknownHostException e) {
    		return "Internal Error";
    	}
    }

	public String toCompressedString() {
		// Passes the full-form text from toString to KLALBUtils.parseAbbrIPv6 and returns its
		// result unchanged.
		return KLALBUtils.parseAbbrIPv6(toString());
	}
    
	public boolean isIPv4MappedAddress() {
		// Matches ::ffff:0:0/96: high must be zero and the top 32 bits of low must equal
		// 0x0000FFFF. The last 32 bits, the IPv4 part, are not checked.
		return high == IPV4_MAPPED_HIGH && (low & 0xFFFFFFFF00000000L) == IPV4_MAPPED_LOW_PREFIX;
	}
    
	public byte[] getIPv4Bytes() {
		if (!isIPv4MappedAddress()) {
			throw new IllegalStateException("Not an IPv4 mapped address");
		}
		// Takes the last four bytes of low in network order: low 0x0000FFFFC0000201 gives 192, 0,
		// 2, 1, stored as the signed bytes -64, 0, 2, 1.
		byte[] ipv4 = new byte[4];
		ipv4[0] = (byte)(low >> 24);
		ipv4[1] = (byte)(low >> 16);
		ipv4[2] = (byte)(low >> 8);
		ipv4[3] = (byte)low;
		return ipv4;
	}
    

    
//-------------------------------------------------------------地址类型判断
    
    public boolean isMulticastAddress() {
        // Matches ff00::/8, that is, any address whose first byte is 0xFF.
        return (high & 0xFF00000000000000L) == 0xFF00000000000000L;
    }
    
    public boolean isLinkLocalAddress() {
        // Compares the top 10 bits, so fe80:: through febf:ffff:... count as link-local.
        return (high & 0xFFC0000000000000L) == 0xFE80000000000000L;
    }
    
    public boolean isSiteLocalAddress() {
        // Uses the same 10-bit test as link-local, but against fec0::/10.
        return (high & 0xFFC0000000000000L) == 0xFEC0000000000000L;
    }
    
    public boolean isUniqueLocalAddress() {
        // Compares the top 7 bits (fc00::/7), so first bytes 0xFC and 0xFD both match.
        return (high & 0xFE00000000000000L) == 0xFC00000000000000L;
    }
    
    public boolean isLoopbackAddress() {
        // True for ::1 alone.
        return equals(LOOPBACK);
    }
    
    public boolean isUnspecifiedAddress() {
        return equals(UNSPECIFIED);
    }
    
    public int getMulticastScope() {
        // Non-multicast gives -1. For example, ff02::1 has high 0xFF02000000000000, so the result
        // is 2.
        if (!isMulticastAddress()) return -1;
        // scope is the low nibble of the second byte
        return (int)((high >> 48) & 0xF);
    }
    
//-------------------------------------------------------------地址运算
    
    public static IPv6Address createMask(int prefixLength) {
        if (prefixLength < 0 || prefixLength > 128) {
            throw new IllegalArgumentException("Prefix length must be between 0 and 128");
        }
        
        // The first prefixLength bits are set across both longs: /48 gives high 0xFFFFFFFFFFFF0000
        // and low 0, while /72 gives high all ones and low 0xFF00000000000000.
        long maskHigh, maskLow;
        if (prefixLength == 128) {
            maskHigh = maskLow = 0xFFFFFFFFFFFFFFFFL;
        } else if (prefixLength > 64) {
            maskHigh = 0xFFFFFFFFFFFFFFFFL;
            // The shift count 128 - prefixLength lies in 1 to 63 here, which keeps the top
            // prefixLength - 64 bits of the low long.
            maskLow = 0xFFFFFFFFFFFFFFFFL << (64 - (prefixLength - 64));
        } else if (prefixLength == 64) {
            maskHigh = 0xFFFFFFFFFFFFFFFFL;
            maskLow = 0L;
        } else {
            // a shift by 64 is a no-op in Java, so /0 needs its own case
            maskHigh = prefixLength == 0 ? 0L : 0xFFFFFFFFFFFFFFFFL << (64 - prefixLength);
            maskLow = 0L;
        }
        return IPv6Address.valueOf(maskHigh, maskLow);
    }
    
    public IPv6Address maskWith(IPv6Address mask) {
        // With a mask from createMask this clears the host bits: 2001:db8:1234::5678 masked with
        // /64 gives 2001:db8:1234::.
        return IPv6Address.valueOf(
            high & mask.high,
            low & mask.low
        );
    }
    
    public boolean isInNetwork(IPv6Address network, IPv6Address mask) {
        // Both sides are masked, so network may carry host bits and still match.
        IPv6Address maskedThis = this.maskWith(mask);
        IPv6Address maskedNetwork = network.maskWith(mask);
        return maskedThis.equals(maskedNetwork);
    }
    
    public boolean isInNetwork(IPv6Address network, int prefixLength) {
        // A prefixLength outside 0 to 128 makes createMask throw IllegalArgumentException.
        IPv6Address mask = createMask(prefixLength);
        return isInNetwork(network, mask);
    }
    
//-------------------------------------------------------------基础方法实现
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        IPv6Address other = (IPv6Address) obj;
        return high == other.high && low == other.low;
    }
    
    /**
     * Folds each long to 32 bits by XOR with its upper half, then XORs the two halves together, so
     * equal fields always give equal hashes.
     */
    @Override
    public int hashCode() {
        // 使用异或混合高低位
        return (int)(high ^ (high >>> 32) ^ low ^ (low >>> 32));
    }
    
    @Override
    public int compareTo(IPv6Address other) {
        // 先比较高位，再比较低位
        int highCompare = Long.compareUnsigned(this.high, other.high);
        if (highCompare != 0) {
            return highCompare;
        }
        return Long.compareUnsigned(this.low, other.low);
    }
    
//-------------------------------------------------------------工具方法示例
    
    public static void main(String[] args) throws UnknownHostException {
        // 创建地址
        IPv6Address addr1 = IPv6Address.valueOf("2001:db8::1");
        // Built from raw longs, this is the same address as addr1, 2001:db8::1.
        IPv6Address addr2 = IPv6Address.valueOf(0x20010DB800000000L, 0x0000000000000001L);
        
        // 子网运算示例
        IPv6Address addrToCheck = IPv6Address.valueOf("2001:db8:1234::5678");
        IPv6Address network = IPv6Address.valueOf("2001:db8:1234::");
        int prefixLength = 64;
        
        // Masking to /64 shows that 2001:db8:1234::5678 lies in 2001:db8:1234::/64.
        if (addrToCheck.isInNetwork(network, prefixLength)) {
            System.out.println("地址在目标网络内");
        }
        
        // 字节数组转换示例
        byte[] bytes = addr1.toByteArray();
        // Sixteen bytes fit exactly one writeTo, after which the position is 16.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16);
        addr1.writeTo(buffer);
    }

	public Inet6Address toInet6Address() {
		try {
			// The negative scope id leaves the scope unset, and this call returns an Inet6Address
			// even for IPv4-mapped values. null comes back only if the array is rejected.
			return Inet6Address.getByAddress(null, toByteArray(), -1);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public boolean isAnyLocalAddress() {
		// Uses the same test as isUnspecifiedAddress: true only when both halves are zero (::).
		if(high==0&&low==0) {
			return true;
		}else {
			return false;
		}
	}

}
