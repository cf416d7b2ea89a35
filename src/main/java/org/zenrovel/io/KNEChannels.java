/*
 * Adapts ByteBuffers to NIO channels and provides readFully. The readable adapter copies from a
 * private duplicate, while the writable one writes into the caller's own buffer, so only the
 * writer moves a position the caller can see.
 */
package org.zenrovel.io;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Byte channels over ByteBuffers, and a read-fully helper for channels.
 */
public final class KNEChannels {

	private KNEChannels() {
	}

	/**
	 * A channel that reads the buffer's bytes from index 0 up to its limit, through an independent
	 * view: the buffer's own position is neither used nor moved. read returns -1 at the end.
	 */
	public static ReadableByteChannel newReadableChannel(ByteBuffer buffer) {
		// duplicate shares the content but has its own position and limit. Reading starts at 0
		// whatever the caller's position, and ends at the limit the buffer had when this method
		// was called.
		ByteBuffer src = buffer.duplicate().position(0);
		return new ReadableByteChannel() {
			private boolean open = true;

			@Override
			public int read(ByteBuffer dst) throws IOException {
				ensureOpen(this);
				// Once the source is used up, every later read returns -1. An empty dst gets 0
				// while data remains.
				if (!src.hasRemaining())
					return -1;
				int n = Math.min(dst.remaining(), src.remaining());
				// slice with an index and a length copies exactly n bytes without moving src, so
				// the position is advanced by hand afterwards. Example: with 10 bytes left and
				// room for 4 in dst, n is 4.
				dst.put(src.slice(src.position(), n));
				src.position(src.position() + n);
				return n;
			}

			@Override
			public boolean isOpen() {
				return open;
			}

			@Override
			public void close() {
				open = false;
			}
		};
	}

	/**
	 * A channel that puts what is written into the buffer itself, at its position, and advances
	 * it. A write that does not fit throws {@link java.nio.BufferOverflowException} and writes
	 * nothing, as {@link ByteBuffer#put(ByteBuffer)} does.
	 */
	public static WritableByteChannel newWritableChannel(ByteBuffer buffer) {
		return new WritableByteChannel() {
			private boolean open = true;

			@Override
			public int write(ByteBuffer src) throws IOException {
				ensureOpen(this);
				// remaining is taken before put, because put drains src and the count written must
				// be returned.
				int n = src.remaining();
				buffer.put(src);
				return n;
			}

			@Override
			public boolean isOpen() {
				return open;
			}

			@Override
			public void close() {
				open = false;
			}
		};
	}

	/**
	 * Reads until dst has no room left.
	 * 
	 * @throws EOFException if the channel ends first
	 */
	public static void readFully(ReadableByteChannel channel, ByteBuffer dst) throws IOException {
		while (dst.hasRemaining()) {
			// A read of 0 bytes just loops again, and only -1 ends the loop, with EOFException.
			if (channel.read(dst) < 0)
				throw new EOFException("channel ended with " + dst.remaining() + " bytes still to read");
		}
	}

	/**
	 * The shared open check for both adapters: once closed, read and write throw
	 * ClosedChannelException.
	 */
	private static void ensureOpen(Channel c) throws ClosedChannelException {
		if (!c.isOpen())
			throw new ClosedChannelException();
	}
}
