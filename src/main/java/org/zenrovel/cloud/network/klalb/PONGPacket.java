/*
 * Carries the sender's up and down speeds plus three timestamps (the ping's send time, the ping's
 * receive time and the pong's send time) in a fixed 41-byte header.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

public class PONGPacket extends KLALBPacket
{
	private static final int HEADER_LENGTH = 41;

	public long getTimepingsnd()
	{
		return klalbHeader.getLong(17);
	}

	public long getTimepingrcv()
	{
		return klalbHeader.getLong(25);
	}

	public long getTimepongsnd()
	{
		return klalbHeader.getLong(33);
	}

	public long getUpSpeed()
	{
		return klalbHeader.getLong(1);
	}
	
	public long getDownSpeed()
	{
		return klalbHeader.getLong(9);
	}
	/**
	 * Reports the length as the 41-byte header alone.
	 */
	@Override
	public long getTotalLength()
	{
		return HEADER_LENGTH;
	}
	public PONGPacket(long timepingsnd, long timepingrcv, long timepongsnd, long upSpeed, long downSpeed)
	{
		super(PONG, HEADER_LENGTH);
		klalbHeader.putLong(upSpeed);
		klalbHeader.putLong(downSpeed);
		
		// The timestamps follow the two speeds at offsets 17, 25 and 33, each taking 8 bytes, so
		// 33 + 8 = 41 = HEADER_LENGTH.
		klalbHeader.putLong(timepingsnd);
		klalbHeader.putLong(timepingrcv);
		klalbHeader.putLong(timepongsnd);
	}

	public PONGPacket(ByteBuffer bb)
	{
		super(bb, HEADER_LENGTH);
	}

	public String toString()
	{
		return "PONG";
	}
}
