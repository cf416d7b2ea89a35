/*
 * Checks the byte encoding under the protocol classes. First it checks the variable-length
 * integers and strings of VarDataOutputStream and VarDataInputStream. Then it checks that
 * MinecraftPacket.read decodes a handshake frame and keeps a frame it does not recognise as a
 * MinecraftUnsolvedPacket, and that both write back byte for byte. Every test writes into a
 * ByteArrayOutputStream and reads back through the in helper. ctx fixes the protocol state,
 * because the packet class that read picks depends on that state.
 */
package org.zenrovel.cloud.network.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.network.minecraft.MinecraftProtocolContext.State;
import org.zenrovel.io.VarDataInputStream;
import org.zenrovel.io.VarDataOutputStream;

class MinecraftPacketCodecTest {

	private static VarDataInputStream in(byte[] b) {
		return new VarDataInputStream(new ByteArrayInputStream(b));
	}

	/**
	 * The context is switched to state s before it is returned, so read sees that state from its
	 * first frame; the true flag is passed as it stands.
	 */
	private static MinecraftProtocolContext ctx(State s) {
		MinecraftProtocolContext c = new MinecraftProtocolContext(true);
		c.setState(s);
		return c;
	}

	@Test
	void varIntsAndStringsRoundTripInMinecraftEncoding() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		VarDataOutputStream out = new VarDataOutputStream(b);
		out.writeVarInt(300);
		out.writeVarInt(-1);
		out.writeVarLong(Long.MIN_VALUE);
		out.writeVarString("Grüße §a");
		byte[] bytes = b.toByteArray();
		// 300 has low seven bits 0x2C, which go out with the continuation bit as 0xAC, followed by
		// 300 >> 7 = 2. The value -1 needs all five bytes, and the last one holds only the top
		// four bits, 0x0F. Only these first seven bytes are pinned; the long and the string are
		// checked by reading them back.
		assertArrayEquals(new byte[] { (byte) 0xAC, 0x02, -1, -1, -1, -1, 0x0F }, java.util.Arrays.copyOf(bytes, 7));
		VarDataInputStream din = in(bytes);
		assertEquals(300, din.readVarInt());
		assertEquals(-1, din.readVarInt());
		assertEquals(Long.MIN_VALUE, din.readVarLong());
		assertEquals("Grüße §a", din.readVarString());
		// A final -1 from read shows the reader took exactly what was written, no more and no
		// fewer bytes.
		assertEquals(-1, din.read());
	}

	@Test
	void handshakeFrameRoundTripsAndUnknownFramesPassAsTheyAre() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The host string carries NUL characters and the port is 65535, the top of an unsigned
		// 16-bit field, so both must survive encoding unchanged.
		new MinecraftHandshakePacket(-1, "mc.example\0FML\0", 65535, 1).write(new VarDataOutputStream(b));
		byte[] hs = b.toByteArray();
		MinecraftPacket p = MinecraftPacket.read(in(hs), ctx(State.HANDSHAKE), true);
		assertEquals(1, ((MinecraftHandshakePacket) p).getNextState());
		b.reset();
		p.write(new VarDataOutputStream(b));
		// Writing the decoded packet again must give the same bytes, so nothing in the handshake
		// may be normalised on read.
		assertArrayEquals(hs, b.toByteArray());

		byte[] ping = { 9, 1, 0, 0, 0, 0, 0, 0, 0, 42 };
		// In STATUS state this frame does not decode to a known packet class; it must still be
		// kept whole so it can be forwarded unchanged.
		p = MinecraftPacket.read(in(ping), ctx(State.STATUS), true);
		assertInstanceOf(MinecraftUnsolvedPacket.class, p);
		b.reset();
		p.write(new VarDataOutputStream(b));
		assertArrayEquals(ping, b.toByteArray());
	}

	@Test
	void overlongVarIntIsRejected() {
		// Each of the first five bytes has its continuation bit set, so a sixth would be needed; a
		// 32-bit VarInt has at most five bytes, and the reader must throw rather than keep
		// shifting.
		assertThrows(IOException.class, () -> in(new byte[] { -1, -1, -1, -1, -1, 1 }).readVarInt());
	}
}
