/*
 * Writes a KLALB byte stream. The constructor sends a five-byte magic and three ints, then
 * flushes. After that, each packet goes out as a four-byte length prefix followed by its bytes,
 * taken either from a KLALBPacket or from a raw ByteBuffer.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public class KLALBOutputStream extends DataOutputStream{
	private WritableByteChannel channel;
	public KLALBOutputStream(OutputStream out) throws IOException {
		super(out);
		channel = Channels.newChannel(out);
		// stream header: magic "KLALB" followed by three ints
		byte[] magic = {0x4b,0x4c,0x41,0x4c,0x42};
		write(magic);
		writeInt(3);
		writeInt(6);
		writeInt(0);
		flush();
	}
	
	public void writeKLALBPacket(KLALBPacket klb) throws IOException {
		writeInt((int)klb.getTotalLength());
		KLALBPacket.writeKLALBPacketToStream(this, klb);
	}
	
	public void writePacket(ByteBuffer kp) throws IOException {
		// The prefix is the buffer's limit, while the channel sends only position to limit, so the
		// buffer must be at position 0 for the prefix to match. These bytes bypass
		// DataOutputStream's own written count.
		writeInt(kp.limit());
		channel.write(kp);
	}

}
