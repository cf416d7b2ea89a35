/*
 * Base type for routing-protocol packets and the codec that frames them on a channel. The type
 * sits in byte 0 of the header buffer. Subclasses widen the header by overriding getHeaderSize and
 * append a body in writeToChannel and readFromChannel. readKLALBPacketFromChannel reads the type
 * byte, chooses the subclass, and lets it read the rest of its header into the same buffer.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.zenrovel.cloud.network.NetworkPacket;

public abstract class KLALBRoutingProtocolPacket extends NetworkPacket {

	public static final int RINFO_REQ = 0;
	public static final int RINFO = 1;
	public static final int JSON_DATA = 2;

	private static final int HEADER_CAPACITY = 32;
	protected volatile ByteBuffer header;
	private long sndtime;
	private long rcvtime;

	protected KLALBRoutingProtocolPacket(ByteBuffer klalbHeader) {
		header = klalbHeader;
	}

	public KLALBRoutingProtocolPacket(int type) {
		header = bufferAllocator.allocate(HEADER_CAPACITY + 8);
		header.put((byte) type);
	}

	@Override
	public String toString() {
		return "KLALBRoutingProtocolPacket [type=" + getType() + "]";
	}

	public int getType() {
		return header.get(0) & 0xFF;
	}

	@Override
	public void writeToChannel(WritableByteChannel fc) throws IOException {
		sndtime = System.nanoTime();
		// Writes an absolute slice of the first getHeaderSize() bytes, whatever the buffer's
		// position or limit.
		fc.write(header.slice(0, (int) getHeaderSize()));

	}

	@Override
	protected boolean needEndPosition() {
		return false;
	}

	@Override
	public void readFromChannel(ReadableByteChannel rc, long length) throws IOException {
		rcvtime = System.nanoTime();

		// Reads only from the current position up to the header size; after the type byte the
		// position is 1, so a 10-byte header reads bytes 1 through 9, and a stream that ends early
		// throws EOFException.
		header.limit((int) getHeaderSize());
		while (header.hasRemaining())
			if (rc.read(header) == -1)
				throw new EOFException();
	}

	protected long getHeaderSize() {
		return 1;
	}

	public long getSndtime() {
		return sndtime;
	}

	public long getRcvtime() {
		return rcvtime;
	}

	@Override
	public long getTotalLength() {
		return getHeaderSize();
	}

	protected ByteBuffer getHeader() {
		return header;
	}

	public static KLALBRoutingProtocolPacket readKLALBPacketFromStream(DataInputStream datain)
			throws IOException {

		return readKLALBPacketFromChannel(Channels.newChannel(datain));
	}

	public static KLALBRoutingProtocolPacket readKLALBPacketFromChannel(ReadableByteChannel rc) throws IOException {

		while (true) {

			ByteBuffer bb = bufferAllocator
					.allocate(KLALBRoutingProtocolPacket.HEADER_CAPACITY + 8);

			// Reads exactly the type byte first; end of stream here, before any byte of a packet,
			// returns null rather than throwing.
			bb.limit(1);
			while (bb.hasRemaining())
				if (rc.read(bb) == -1)
					return null;
			int type = bb.get(0);
			// The limit is reopened so the subclass can set its own header size, while position 1
			// keeps the type byte.
			bb.limit(bb.capacity());

			switch (type) {
			case KLALBRoutingProtocolPacket.RINFO_REQ:

				KLALBRoutingProtocolPacket klp = new RouterInfoRequestPacket(bb);
				klp.readFromChannel(rc);

				return klp;

			case KLALBRoutingProtocolPacket.RINFO:

				klp = new RouterInfoPacket(bb);
				klp.readFromChannel(rc);

				return klp;

			case KLALBRoutingProtocolPacket.JSON_DATA:

				klp = new JsonDataPacket(bb);
				klp.readFromChannel(rc);

				return klp;

			default:
				// An unknown type byte is logged and dropped, and the loop treats the next byte as
				// a new type.
				System.err.println(
						"ignore unknown KLALBRoutingProtocolPacket type:" + type);
			}

			continue;

		}

	}

	public static void writeKLALBPacketToStream(DataOutputStream dataout,
			KLALBRoutingProtocolPacket klb) throws IOException {
		writeKLALBPacketToChannel(Channels.newChannel(dataout), klb);
	}

	public static void writeKLALBPacketToChannel(WritableByteChannel writableByteChannel,
			KLALBRoutingProtocolPacket klb) throws IOException {

		klb.writeToChannel(writableByteChannel);
	}

}
