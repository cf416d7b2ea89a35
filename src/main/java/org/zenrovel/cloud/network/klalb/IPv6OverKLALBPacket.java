/*
 * Wraps an IPv6 packet in a KLALB packet whose 9-byte header holds the type and the IPv6 packet's
 * length as a long. Writing refreshes that length from the inner packet before emitting the
 * header. Reading passes the stored length on, so the inner packet knows how many bytes to take.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.zenrovel.cloud.network.ipv6.IPv6Packet;

public class IPv6OverKLALBPacket extends KLALBPacket {

	private static final int HEADER_LENGTH = 9;// type + ipv6 packet length

	@Override
	public long getTotalLength() {
		return (long) HEADER_LENGTH+ipv6Packet.getTotalLength();
	}

	public IPv6OverKLALBPacket(IPv6Packet ipv6Packet) {
		super(IPV6OVERKLALB, HEADER_LENGTH);
		klalbHeader.putLong((int) ipv6Packet.getTotalLength());
		this.ipv6Packet = ipv6Packet;
	}

	public IPv6OverKLALBPacket() {
		super(IPV6OVERKLALB, HEADER_LENGTH);
		// Starts with an empty IPv6 packet that readFromChannel fills.
		this.ipv6Packet=new IPv6Packet();
	}

	public IPv6OverKLALBPacket(ByteBuffer bb) {
		super(bb, HEADER_LENGTH);
		this.ipv6Packet=new IPv6Packet();
	}

	public IPv6Packet getIPv6Packet() {
		return ipv6Packet;
	}
	
	/**
	 * 获取数据大小
	 * @return
	 */
	public long getSize() {
		return ipv6Packet.getTotalLength();
	}

	public String toString() {
		return "IPv6OverKLALBPacket [ipv6Packet=" + ipv6Packet + "]";
	}

	private IPv6Packet ipv6Packet;

	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		// Refreshed here so that changes to the inner packet after construction still give the
		// right length.
		klalbHeader.putLong(1, ipv6Packet.getTotalLength());
		super.writeToChannel(dto);
		ipv6Packet.writeToChannel(dto);
	}

	@Override
	public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
		super.readFromChannel(din, length);
		ipv6Packet.readFromChannel(din,klalbHeader.getLong(1));
	}

	
}
