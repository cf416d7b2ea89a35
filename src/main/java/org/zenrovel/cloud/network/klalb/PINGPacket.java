/*
 * Carries an upload speed, a download speed and a time in a fixed 25-byte header with no ports.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

public class PINGPacket extends KLALBPacket
{
	private static final int HEADER_LENGTH = 25;

	public long getTime()
	{
		return klalbHeader.getLong(17);
	}

	public long getUpSpeed()
	{
		return klalbHeader.getLong(1);
	}
	
	public long getDownSpeed()
	{
		return klalbHeader.getLong(9);
	}
	
	public PINGPacket(long time, long upSpeed, long downSpeed)
	{
		super(PING, HEADER_LENGTH);
		// The values are written as up, down, time at offsets 1, 9 and 17, even though time is the
		// first constructor argument.
		klalbHeader.putLong(upSpeed);
		klalbHeader.putLong(downSpeed);
		klalbHeader.putLong(time);
	}

	public PINGPacket(ByteBuffer bb)
	{
		super(bb, HEADER_LENGTH);
	}

	public String toString()
	{
		return "PING";
	}
}
