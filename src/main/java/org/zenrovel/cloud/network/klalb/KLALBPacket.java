/*
 * Base for every KLALB packet type, carried as an IPv6 payload under protocol number 254. It holds
 * a header buffer whose first byte is the type code. Decoding goes through
 * readKLALBPacketFromChannel, which reads one type byte into a fresh buffer, picks the subclass by
 * that code and hands it the buffer before calling its readFromChannel. Encoding writes the first
 * headerLength bytes of the header. Send and receive times are stamped with System.nanoTime on
 * those paths, and joinqueuetime is stamped only when a caller marks it.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.perf.TEST1Packet;
import org.zenrovel.cloud.network.perf.TESTNPacket;

public abstract class KLALBPacket extends IPv6Packet.IPv6Payload {
	public static final int KLALB_PROTOCOL_NUMBER = 254;

	/**
	 * The longest packet a link carries: an IPv6OverKLALBPacket's 9-byte header, a 40-byte IPv6
	 * header and a 65535-byte payload.
	 */
	public static final int MAX_LENGTH = 9 + 40 + 65535;

	public static final int PING = 0;
	public static final int PONG = 1;
	public static final int BWINF = 2;
	public static final int RST = 4;
	public static final int DATAT = 5;
	public static final int ACKT = 6;
	public static final int DATAU = 7;
	public static final int VADDR = 8;
	public static final int ADDLINES = 9;
	public static final int NACKT = 10;
	public static final int TESTN = 11;
	public static final int VADDRACK = 12;
	public static final int VADDRREQ = 13;
	public static final int IPV6OVERKLALB = 14;
	public static final int ADDR = 15;
	public static final int ADDRREQ = 16;
	public static final int TEST1 = 17;
	
	/**
	 * Number of header bytes this packet sends and expects to read, including the type byte at
	 * index 0.
	 */
	private int headerLength = 1;

	protected ByteBuffer klalbHeader;

	private long sndtime;
	private long rcvtime;
	private long joinqueuetime;

	/**
	 * Used when decoding: the buffer already holds the type byte at index 0 with position 1, so
	 * readFromChannel continues after it.
	 */
	protected KLALBPacket(ByteBuffer klalbHeader, int headerLength) {
		super(KLALB_PROTOCOL_NUMBER);
		this.klalbHeader = klalbHeader;
		this.headerLength = headerLength;
	}

	/**
	 * Allocates exactly headerLength bytes and stores the type at index 0, leaving position 1 for
	 * subclasses to put their fields after it.
	 */
	public KLALBPacket(int type, int headerLength) {
		super(KLALB_PROTOCOL_NUMBER);
		klalbHeader = NetworkPacket.bufferAllocator.allocate(headerLength);
		klalbHeader.put((byte) type);
		this.headerLength = headerLength;
	}

	@Override
	public String toString() {
		return "KLALBPacket [type=" + getType() + "]";
	}

	public int getType() {
		// Absolute get, so it does not depend on the buffer's position. The 0xff mask keeps codes
		// 128 to 255 positive.
		return klalbHeader.get(0) & 0xff;
	}
	
	public void markJoinqueuetime() {
		joinqueuetime = System.nanoTime();
	}

	public long getJoinqueuetime() {
		return joinqueuetime;
	}

	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		// Stamped just before the write, so it marks when sending began, not when it finished.
		sndtime = System.nanoTime();
		// slice(0, headerLength) takes the first headerLength bytes whatever the buffer's position
		// or limit, so writing leaves the header buffer unchanged and can be repeated.
		dto.write(klalbHeader.slice(0, headerLength));
	}

	@Override
	protected boolean needEndPosition() {
		return false;
	}

	@Override
	public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
		// After the type byte, position is 1, so this reads exactly headerLength minus 1 more
		// bytes. A headerLength above the 64-byte capacity allocated by the reader would make
		// limit throw IllegalArgumentException.
		klalbHeader.limit(headerLength);
		// A channel read may return fewer bytes than requested, so the loop repeats until the
		// header is full. End of stream in the middle of a header is an error, not a clean close.
		while (klalbHeader.hasRemaining())
			if (din.read(klalbHeader) == -1)
				throw new EOFException();
		rcvtime = System.nanoTime();
	}

	public long getSndtime() {
		return sndtime;
	}

	public long getRcvtime() {
		return rcvtime;
	}

	@Override
	public long getTotalLength() {
		return headerLength;
	}

	protected ByteBuffer getKLALBHeader() {
		return klalbHeader;
	}

	public static KLALBPacket readKLALBPacketFromStream(DataInputStream in) throws IOException {
		return readKLALBPacketFromChannel(Channels.newChannel(in));
	}

	public static KLALBPacket readKLALBPacketFromChannel(ReadableByteChannel in) throws IOException {

		// One 64-byte buffer serves every packet type decoded here; the chosen packet keeps it as
		// its header.
		ByteBuffer bb = NetworkPacket.bufferAllocator.allocate(64);
		bb.position(0);
		bb.limit(1);
		// read the type byte; end of stream yields null
		while (bb.hasRemaining()) {
			// End of stream before the type byte means the peer closed between packets, signalled
			// by null. After this point, end of stream throws instead.
			if (in.read(bb) == -1) {
				return null;
			}
		}
		int type = bb.get(0) & 0xff;
		// Lifts the one-byte limit so the packet's readFromChannel can set its own header limit
		// inside the capacity.
		bb.limit(bb.capacity());
		switch (type) {
		case PING: {
			KLALBPacket klp = new PINGPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case PONG: {
			KLALBPacket klp = new PONGPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case BWINF: {
			KLALBPacket klp = new BWINFPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case RST: {
			KLALBPacket klp = new RSTPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case DATAT: {
			KLALBPacket klp = new DATATPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case ACKT: {
			KLALBPacket klp = new ACKTPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}

		case VADDR: {
			KLALBPacket klp = new VADDRPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case ADDLINES: {
			KLALBPacket klp = new ADDLINESPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case NACKT: {
			KLALBPacket klp = new NACKTPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case TESTN: {
			KLALBPacket klp = new TESTNPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}

		case VADDRACK: {
			KLALBPacket klp = new VADDRACKPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case VADDRREQ: {
			KLALBPacket klp = new VADDRREQPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case IPV6OVERKLALB: {
			KLALBPacket klp = new IPv6OverKLALBPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case ADDR: {
			KLALBPacket klp = new ADDRPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case ADDRREQ: {
			KLALBPacket klp = new ADDRREQPacket(bb);
			klp.readFromChannel(in);
			return klp;
		}
		case TEST1: {
			KLALBPacket klp = new TEST1Packet(bb);
			klp.readFromChannel(in);
			return klp;
		}
		default:
			// Any code without a case above lands here, including the defined DATAU (7) and the
			// unused 3.
			throw new StreamCorruptedException("unknown package type:" + type);
		}
	}

	public static void writeKLALBPacketToStream(DataOutputStream out, KLALBPacket klb) throws IOException {
		writeKLALBPacketToChannel(Channels.newChannel(out), klb);
	}

	public static void writeKLALBPacketToChannel(WritableByteChannel writableByteChannel, KLALBPacket klb) throws IOException {
		klb.writeToChannel(writableByteChannel);
	}

	public static KLALBPacket createByBuffer(ByteBuffer data) {
		return null;
	}

	/**
	 * Congestion flag copied from the enclosing IPv6 packet by KLALBProtocolRegister before the
	 * packet is delivered.
	 */
	private boolean ce = false;

	public void setCE(boolean ce) {
		this.ce = ce;
	}

	public boolean isCE() {
		return ce;
	}
}
