/*
 * Builds and parses the acknowledgement packet: a fixed 35-byte header holding source and
 * destination ports, the acknowledged number, a send count, the receiver's free window, a
 * congestion flag and a receive speed, each read back from a fixed offset.
 */
package org.zenrovel.cloud.network.klalb;

import java.nio.ByteBuffer;

public class ACKTPacket extends KLALBPacket implements PortPacket {

	/**
	 * 
	 * @param number 确认的是谁 被确认的数据报
	 * @param avaliableRcvWindow 接收窗口
	 */
	public ACKTPacket(int sport, int dport, long number,long avaliableRcvWindow,boolean congress,long rcvSpeed, int sendcount) {
		// The relative puts below must stay in this order, since the getters read the ports at 1
		// and 5, the number at 9, sendcount at 17, the window at 18, the flag at 26 and the speed
		// at 27.
		super(ACKT, HEADER_LENGTH);
		klalbHeader.putInt(sport);
		klalbHeader.putInt(dport);
		klalbHeader.putLong(number);
		klalbHeader.put((byte)sendcount);
		klalbHeader.putLong(avaliableRcvWindow);
		klalbHeader.put((byte)(congress ? 1 : 0));
		klalbHeader.putLong(rcvSpeed);
	}

	public ACKTPacket(ByteBuffer bb) {
		super(bb, HEADER_LENGTH);
	}

	public String toString() {
		return "ACKT "+getSrcPort()+"->"+getDstPort()+" "+getNumber()+"[] avaliable:"+getAvaliableRcvWindow();
	}
	
	@Override
	public int getSrcPort() {
		return klalbHeader.getInt(1);
	}

	public boolean isCongress() {
		// Any nonzero byte at offset 26 counts as set.
		if (klalbHeader.get(26) != 0)
			return true;
		return false;
	}
	
	@Override
	public int getDstPort() {
		return klalbHeader.getInt(5);
	}

	/**
	 * 确认号
	 * @return
	 */
	public long getNumber() {
		return klalbHeader.getLong(9);
	}

	public long getAvaliableRcvWindow() {
		return klalbHeader.getLong(18);
	}

	public int getSendcount() {
		return klalbHeader.get(17);
	}

	public long getRcvSpeed() {
		return klalbHeader.getLong(27);
	}

	// type + ports + number + sendcount + 接收窗口 + congress + rcvSpeed
	private static final int HEADER_LENGTH = 35;

}
