/*
 * Base of the Minecraft packet model. read splits the stream into frames and chooses a subclass by
 * protocol state, direction and packet id, and write sends a packet back out. Subclasses extend
 * writeToStream and readFromStream and call super first, so the id always comes before their
 * fields. Only id 0 in the handshake and status states is parsed. Every other frame, and all bytes
 * once the context is in passthrough, travel as raw bytes so they can be forwarded unchanged.
 */
package org.zenrovel.cloud.network.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.zenrovel.io.VarDataInputStream;
import org.zenrovel.io.VarDataOutputStream;

/**
 * A Minecraft packet. A solved packet has been parsed: it has a packet id, which this class reads
 * and writes ahead of the fields, and it travels in a frame (VarInt length, then id and fields). An
 * unsolved packet is raw bytes, written as they are.
 */
public abstract class MinecraftPacket {

	/**
	 * The largest frame length the protocol allows (a three-byte VarInt).
	 */
	private static final int MAX_FRAME_LENGTH = 2097151;

	/**
	 * Decides whether the id is written and checked, and whether write adds a length-prefixed
	 * frame.
	 */
	private final boolean solved;

	protected MinecraftPacket(boolean solved) {
		this.solved = solved;
	}

	/**
	 * The packet id of a solved packet; -1 for an unsolved one.
	 */
	public int getId() {
		return -1;
	}

	protected void writeToStream(VarDataOutputStream dto) throws IOException {
		if (solved)
			dto.writeVarInt(getId());
	}

	protected void readFromStream(VarDataInputStream din) throws IOException {
		if (solved) {
			int id = din.readVarInt();
			// A mismatch means the frame was handed to the wrong packet class.
			if (id != getId())
				throw new IOException("packet id " + id + ", expected " + getId());
		}
	}

	/**
	 * Writes a solved packet as a frame (the length is counted after the body is serialised), an
	 * unsolved one as it is, then flushes.
	 */
	public void write(VarDataOutputStream out) throws IOException {
		if (solved) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The body is serialised into a buffer first, because the frame length must precede
			// it. A 10-byte body goes out as 0A followed by the 10 bytes.
			writeToStream(new VarDataOutputStream(body));
			out.writeVarInt(body.size());
			body.writeTo(out);
		} else {
			writeToStream(out);
		}
		out.flush();
	}

	/**
	 * Reads the next packet sent in the given direction. Once ctx is in passthrough, this is the
	 * next raw chunk (length -1 at end of stream). Otherwise it is one frame: a known packet is
	 * parsed, any other is kept as an unsolved packet holding the whole frame.
	 *
	 * @throws java.io.EOFException at end of stream between frames
	 */
	public static MinecraftPacket read(VarDataInputStream in, MinecraftProtocolContext ctx, boolean serverbound)
			throws IOException {
		if (ctx.isPassthrough()) {
			MinecraftUnsolvedPacket p = new MinecraftUnsolvedPacket();
			p.readFromStream(in);
			return p;
		}
		int length = in.readVarInt();
		// A zero, negative or oversize length is rejected before any buffer is allocated for it.
		if (length <= 0 || length > MAX_FRAME_LENGTH)
			throw new IOException("bad frame length " + length);
		byte[] frame = new byte[length];
		in.readFully(frame);
		VarDataInputStream fin = new VarDataInputStream(new ByteArrayInputStream(frame));
		// Marks the start of the frame so it can be rewound after the id is peeked. readFromStream
		// then reads the id again and checks it.
		fin.mark(length);
		MinecraftPacket p = create(ctx.getState(), serverbound, fin.readVarInt());
		if (p == null) {
			// An unknown frame is rebuilt with its length prefix, so writing it out reproduces the
			// original bytes. The extra 5 is the largest size of an int VarInt.
			ByteArrayOutputStream raw = new ByteArrayOutputStream(length + 5);
			VarDataOutputStream rout = new VarDataOutputStream(raw);
			rout.writeVarInt(length);
			rout.write(frame);
			return new MinecraftUnsolvedPacket(raw.toByteArray(), raw.size());
		}
		fin.reset();
		p.readFromStream(fin);
		return p;
	}

	private static MinecraftPacket create(MinecraftProtocolContext.State state, boolean serverbound, int id) {
		// Only id 0 is parsed; every other id stays raw.
		if (id != 0)
			return null;
		switch (state) {
		case HANDSHAKE:
			// There is no clientbound handshake, so that direction stays raw.
			return serverbound ? new MinecraftHandshakePacket() : null;
		case STATUS:
			return serverbound ? new MinecraftStatusRequestPacket() : new MinecraftStatusResponsePacket();
		default:
			return null;
		}
	}

}
