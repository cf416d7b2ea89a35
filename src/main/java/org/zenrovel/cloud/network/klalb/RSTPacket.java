/*
 * Builds and reads a fixed 9-byte RST header holding only a source port and a destination port,
 * read at offsets 1 and 5, and implements PortPacket so PortBinder can route it.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

public class RSTPacket extends KLALBPacket implements PortPacket
{
	private static final int HEADER_LENGTH = 9;

	public RSTPacket(int sport, int dport)
	{
		super(RST, HEADER_LENGTH);
		klalbHeader.putInt(sport);
		klalbHeader.putInt(dport);
	}

	public RSTPacket(ByteBuffer bb)
	{
		super(bb, HEADER_LENGTH);
	}

	public int getSrcPort()
	{
		return klalbHeader.getInt(1);
	}

	public int getDstPort()
	{
		return klalbHeader.getInt(5);
	}

	public String toString()
	{
		return new StringBuilder("RST ").append(getSrcPort()).append("->").append(getDstPort()).toString();
	}
}
