/*
 * Holds the session header of a KLTP stream. writeToChannel encodes it for the sending side, and
 * readFrom decodes it on the receiving side and keeps the stream it came from, so the consumer
 * that gets the session reads its data from that stream.
 */
package org.zenrovel.cloud.network.kltp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.zenrovel.cloud.network.klalb.PortPacket;
import org.zenrovel.io.KNEChannels;

/**
 * First bytes of every KLTP stream: source port then destination port, 4 bytes each. It opens a
 * session between two virtual ports; the reader keeps the stream it came on.
 */
public class KLTPSessionPacket implements PortPacket {
	/**
	 * Two 4-byte ints.
	 */
	public static final int LENGTH = 8;

	private int srcPort;
	private int dstPort;
	/**
	 * Set only by readFrom.
	 */
	private KLTPInputStream inputstream;

	public KLTPSessionPacket(int srcPort, int dstPort) {
		this.srcPort = srcPort;
		this.dstPort = dstPort;
	}

	@Override
	public int getSrcPort() {
		return srcPort;
	}

	@Override
	public int getDstPort() {
		return dstPort;
	}

	/**
	 * The stream this session arrived on; null for a session created locally.
	 */
	public KLTPInputStream getInputstream() {
		return inputstream;
	}

	public void writeToChannel(WritableByteChannel out) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(LENGTH);
		// ByteBuffer is big-endian by default, so port 25565 is written as 00 00 63 DD.
		bb.putInt(srcPort);
		bb.putInt(dstPort);
		bb.flip();
		// The loop is needed because a channel write may take fewer bytes than remain.
		while (bb.hasRemaining()) {
			out.write(bb);
		}
	}

	/**
	 * Reads exactly the header from the start of a new stream; EOFException if it ends first.
	 */
	public static KLTPSessionPacket readFrom(KLTPInputStream in) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(LENGTH);
		KNEChannels.readFully(in, bb);
		// Absolute gets at 0 and 4 do not depend on where readFully left the buffer position.
		KLTPSessionPacket p = new KLTPSessionPacket(bb.getInt(0), bb.getInt(4));
		p.inputstream = in;
		return p;
	}

	@Override
	public String toString() {
		return new StringBuilder("Session ").append(srcPort).append("->").append(dstPort)
				.append(inputstream != null ? " " + inputstream.getStreamUUID() : "").toString();
	}
}
