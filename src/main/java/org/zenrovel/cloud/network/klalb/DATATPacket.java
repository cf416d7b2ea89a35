/*
 * Carries one numbered data segment between two ports: a 20-byte header with ports, number, send
 * count and a 16-bit payload length, followed by the payload. The length and send count are
 * stamped into the header only at write time. Equality and hashing use the number alone, so two
 * packets with the same number are equal whatever their payload.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

import org.zenrovel.cloud.network.NetworkPacket;

public class DATATPacket extends KLALBPacket implements PortPacket {

	@Override
	public long getTotalLength() {
		return HEADER_LENGTH+dataBuffer.limit();
	}

	public DATATPacket(int sport, int dport, long number, int mtulimit) {
		super(DATAT, HEADER_LENGTH);
		klalbHeader.putInt(sport);
		klalbHeader.putInt(dport);
		klalbHeader.putLong(number);
		this.numberc=number;
		klalbHeader.put((byte) 0);//sendcount=0
		klalbHeader.putChar((char) 0);//dataLength=0
		// Both getTotalLength and the bytes written follow this buffer's limit, so the limit
		// decides how much payload is sent.
		dataBuffer = NetworkPacket.bufferAllocator.allocate(mtulimit);
	}
	
	public int getSendcount() {
		return klalbHeader.get(17);
	}

	public DATATPacket() {
		super(DATAT, HEADER_LENGTH);
	}

	public DATATPacket(ByteBuffer bb) {
		super(bb, HEADER_LENGTH);
	}

	public int getSrcPort() {
		return klalbHeader.getInt(1);
	}

	public int getDstPort() {
		return klalbHeader.getInt(5);
	}

	
	/**
	 * Caches the number; Long.MIN_VALUE marks it unread, so a real number of that value is simply
	 * read from the header again each time.
	 */
	private long numberc=Long.MIN_VALUE;
	
	/**
	 * 与的ACK的number相同
	 * @return
	 */
	public long getNumber() {
		if(numberc != Long.MIN_VALUE)
			return numberc;
		return numberc=klalbHeader.getLong(9);
	}

	private ByteBuffer dataBuffer;

	public ByteBuffer getDataBuffer() {
		return dataBuffer;
	}

	public String toString() {
		byte[] b = new byte[Math.min(dataBuffer.limit(), 10)];
		dataBuffer.get(0, b);
		return "DATAT " + getSrcPort() + "->" + getDstPort() + " " + getNumber() + "[" + getSize() + "] "
				+ Arrays.toString(b);
	}
	
	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the number; equal numbers still give equal hashes, as
		// equals needs.
		return (int) getNumber();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		try {
			// Any object that is not a DATATPacket fails the cast and counts as unequal.
			DATATPacket other = (DATATPacket) obj;
			if (this.getNumber() == other.getNumber()) {
				return true;
			}
			return false;
		} catch (ClassCastException e) {
			return false;
		}
	}

	public int getSize() {
		return this.dataBuffer.limit();
	}

	private int sendCounter = 0;

	public int getSendCounter() {
		return sendCounter;
	}

	public void incSendCounter() {
		sendCounter++;
	}


	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		// The local send counter, not the byte read back at 17, goes on the wire, cast to one
		// byte.
		klalbHeader.put(17, (byte) this.getSendCounter());
		klalbHeader.putChar(18, (char) dataBuffer.limit());
		super.writeToChannel(dto);
		//wrap并且复制byteBuffer的指针 但不复制内容
		dto.write(dataBuffer.slice(0,dataBuffer.limit()));
	}

	@Override
	public void readFromChannel(ReadableByteChannel din) throws IOException {
		super.readFromChannel(din);
		// Reset the cache so getNumber reads the newly loaded header.
		numberc=Long.MIN_VALUE;
		int limit = klalbHeader.getChar(18);
		dataBuffer = NetworkPacket.bufferAllocator.allocate(limit);
		while(dataBuffer.hasRemaining()) {
			if(din.read(dataBuffer)==-1)
				throw new EOFException();
		}
		// Flip so position 0 to limit spans the payload just read.
		dataBuffer.flip();
	}

	// type + ports + number + sendcount + dataLength
	private static final int HEADER_LENGTH = 20;

	public long resendtimer;

}
