/*
 * Reads a KLALB stream, and constructing it performs the handshake: a five-byte ASCII tag and
 * three version integers are checked before the object exists. Afterwards, packets come either as
 * parsed KLALBPacket objects or as raw length-prefixed buffers.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.io.KNEChannels;

public class KLALBInputStream extends DataInputStream{

	private ReadableByteChannel channel;
	public KLALBInputStream(InputStream in) throws IOException {
		super(in);
		// The channel wraps the same underlying stream, so raw buffer reads and the
		// DataInputStream reads consume one shared byte sequence.
		channel = Channels.newChannel(in);
		byte[] b = new byte[5];
		readFully(b);
		String s = new String(b,"ascii");
		if(!s.equals("KLALB"))throw new StreamCorruptedException("remote protocol is no KLALB format");
		int bv = readInt();
		int mv = readInt();
		// third version number is read and ignored
		readInt();
		// Only version 3.6 is accepted; a peer sending 3.7 gets "remote version is V3.7,not V3.6".
		if(bv==3&&mv==6)return;
		throw new StreamCorruptedException("remote version is V" + bv + "." + mv +",not V"+3+"."+6);
	}
	
	public KLALBPacket readKLALBPacket()throws IOException {
		// length prefix is skipped; the packet parses its own size
		readInt();
		return KLALBPacket.readKLALBPacketFromStream(this);
	}
	
	public ByteBuffer readPacket()throws IOException {
		int len = this.readInt();
		// A negative length or one above KLALBPacket.MAX_LENGTH is rejected before any buffer is
		// allocated.
		if (len < 0 || len > KLALBPacket.MAX_LENGTH)
			throw new StreamCorruptedException("invalid packet length " + len);
		ByteBuffer bbf = NetworkPacket.bufferAllocator.allocate(len);
		// Setting the limit to len bounds the channel read to this packet's bytes.
		bbf.limit(len);
		KNEChannels.readFully(channel, bbf);
		return bbf;
	}
	
}
