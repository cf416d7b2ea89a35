/*
 * Runs as a Task that copies an input stream into an output stream through a 16 KiB array, one
 * read per write.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.zenrovel.io.Task;

/**
 * Copies one direction, from in to out, flushing after every write, until in ends or either side
 * fails. out is then closed, so the peer bridge and a SocketBridge waiting on it see the end.
 */
public class StreamBridge extends Task {

	protected InputStream in;
	protected OutputStream out;

	public StreamBridge(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	protected void runTask() {
		byte[] buf = new byte[16384];
		try {
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
				// Flushing after each chunk forwards the data at once instead of leaving it in any
				// buffer of out.
				out.flush();
			}
		} catch (IOException e) {
			// a closed or timed-out socket ends the copy
		} finally {
			try {
				// Runs on normal end and after any exception, so out is always closed; in is never
				// closed here.
				out.close();
			} catch (IOException e) {
			}
		}
	}
}
