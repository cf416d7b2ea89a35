/*
 * Passes every write straight to the wrapped stream and, once the write returns, adds the number
 * of bytes written to each counter given at construction, so one stream can feed several totals at
 * once.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.LongAdder;

public class MonitoredOutputStream extends FilterOutputStream
{
	private LongAdder[] total;
	public MonitoredOutputStream(OutputStream out, LongAdder... total)
	{
		super(out);
		this.total = total;
	}
	public void write(int b) throws IOException
	{
		out.write(b);
		for (LongAdder x : total)
			x.add(1);
	}
	public void write(byte[] b) throws IOException
	{
		out.write(b);
		for (LongAdder x : total)
			x.add(b.length);
	}
	public void write(byte[] b, int off, int len) throws IOException
	{
		// Counting happens only after the write returns, so a write that throws adds nothing; with
		// no counters passed, bytes flow through uncounted.
		out.write(b, off, len);
		for (LongAdder x : total)
			x.add(len);
	}
	public void flush() throws IOException
	{
		out.flush();
	}
	public void close() throws IOException
	{
		out.close();
	}
}
