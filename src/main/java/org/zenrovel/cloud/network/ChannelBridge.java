/*
 * Runs as a Task that pumps bytes from one socket channel into another, reusing a single 16 KiB
 * direct buffer for each read and write cycle.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.zenrovel.io.Task;

/**
 * Copies one direction, from one blocking channel to the other. At the end of from, the output of
 * to is shut down so the other direction can finish; on an error to is closed.
 */
public class ChannelBridge extends Task {

	protected SocketChannel from;
	protected SocketChannel to;

	public ChannelBridge(SocketChannel from, SocketChannel to) {
		this.from = from;
		this.to = to;
	}

	@Override
	protected void runTask() {
		ByteBuffer buf = ByteBuffer.allocateDirect(16384);
		try {
			while (from.read(buf) >= 0) {
				buf.flip();
				// A write may take only part of the buffer, so the loop repeats until every byte
				// read is sent.
				while (buf.hasRemaining()) {
					to.write(buf);
				}
				buf.clear();
			}
			to.shutdownOutput();
		} catch (Exception e) {
			try {
				to.close();
			} catch (IOException e1) {
			}
		}
	}
}
