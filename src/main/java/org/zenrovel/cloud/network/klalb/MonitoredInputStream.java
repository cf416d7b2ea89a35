/*
 * Wraps a stream so that every successful read adds its byte count to all the given LongAdder
 * counters at once, and returns the data unchanged.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.LongAdder;

/**
 * Adds the byte count of every read to every given counter, the mirror of MonitoredOutputStream.
 * Only bytes actually returned are counted; end of stream and skipped bytes are not.
 */
public class MonitoredInputStream extends FilterInputStream
{
	/**
	 * The varargs array is kept as given; with no counters passed, reads are only forwarded.
	 */
	private LongAdder[] total;
	public MonitoredInputStream(InputStream in, LongAdder... total)
	{
		super(in);
		this.total = total;
	}
	public int read() throws IOException
	{
		int r = in.read();
		if (r >= 0)
			for (LongAdder x : total)
				x.add(1);
		return r;
	}
	public int read(byte[] b, int off, int len) throws IOException
	{
		int r = in.read(b, off, len);
		// r is -1 at end of stream and 0 for a zero-length request, and neither changes the
		// counters.
		if (r > 0)
			for (LongAdder x : total)
				x.add(r);
		return r;
	}
}
