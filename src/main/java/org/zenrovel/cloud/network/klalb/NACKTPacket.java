/*
 * Builds and reads a fixed 18-byte NACKT header carrying a source port, a destination port and a
 * long number, and exposes the ports through PortPacket so PortBinder can route it.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

public class NACKTPacket extends KLALBPacket implements PortPacket
{
	private static final int HEADER_LENGTH = 18;

	public NACKTPacket(int sport, int dport, long number)
	{
		super(NACKT, HEADER_LENGTH);
		klalbHeader.putInt(sport);
		klalbHeader.putInt(dport);
		klalbHeader.putLong(number);
	}

	public NACKTPacket(ByteBuffer bb)
	{
		super(bb, HEADER_LENGTH);
	}

	public String toString()
	{
		return new StringBuilder("NACKT ").append(getSrcPort()).append("->")
				.append(getDstPort()).append(" ").append(getNumber()).append("[]").toString();
	}

	/**
	 * Fields are read at absolute offsets: source port at bytes 1–4, destination port at 5–8 and
	 * number at 9–16, in the order the first constructor writes them.
	 */
	public int getSrcPort()
	{
		return klalbHeader.getInt(1);
	}
	public int getDstPort()
	{
		return klalbHeader.getInt(5);
	}
	public long getNumber()
	{
		return klalbHeader.getLong(9);
	}
}
