/*
 * Pairs a packet with its length, taken once at construction, and with a send timestamp from
 * System.nanoTime() that starts at creation time and can be reset.
 */
package org.zenrovel.cloud.network.klalb;

import org.zenrovel.cloud.network.NetworkPacket;

public class SendItem<T extends NetworkPacket>
{
	private final long packetLength;
	private final T packet;
	private long sendtime = System.nanoTime();
	public SendItem(T packet)
	{
		this.packet = packet;
		packetLength = packet.getTotalLength();
	}
	/**
	 * headerCalibrate is added to the packet's own length, so a 41-byte packet with 28 gives 69; a
	 * negative value shrinks the length instead.
	 */
	public SendItem(T packet,int headerCalibrate)
	{
		this.packet = packet;
		packetLength = packet.getTotalLength() + headerCalibrate;
	}
	public T getPacket()
	{
		return packet;
	}
	public long getSendtime()
	{
		return sendtime;
	}
	public long getPacketLength()
	{
		return packetLength;
	}
	public void setSendtime(long value)
	{
		sendtime = value;
	}
	@Override
	public String toString()
	{
		return new StringBuilder("SendItem [packetLength=")
				.append(packetLength).append(", packet=").append(packet).append(", sendtime=").append(sendtime)
				.append("]").toString();
	}
}
