/*
 * Wraps a socket so that its input and output streams count the bytes they carry into two
 * LongAdder counters, readable through the getters. Each stream is wrapped on first request and
 * the same wrapper is returned afterwards, so repeated calls never stack a second counting layer.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.LongAdder;

import org.zenrovel.cloud.network.FilterSocket;

public class MonitoredSocket extends FilterSocket
{
	private LongAdder inMonitor;
	private LongAdder outMonitor;
	private InputStream in;
	private OutputStream out;
	public LongAdder getInMonitor()
	{
		return inMonitor;
	}
	public LongAdder getOutMonitor()
	{
		return outMonitor;
	}
	public synchronized void close() throws IOException
	{
		super.close();
	}
	public MonitoredSocket(Socket sock)
	{
		this(sock, new LongAdder(), new LongAdder());
	}
	/**
	 * Passing the same adders to several sockets sums their traffic into shared totals, while the
	 * one-argument constructor gives each socket its own pair.
	 */
	public MonitoredSocket(Socket sock, LongAdder inMonitor, LongAdder outMonitor)
	{
		super(sock);
		this.inMonitor = inMonitor;
		this.outMonitor = outMonitor;
	}
	public InputStream getInputStream() throws IOException
	{
		if (in == null)
		{
			in = new MonitoredInputStream(socket.getInputStream(), inMonitor);
		}
		return in;
	}
	public OutputStream getOutputStream() throws IOException
	{
		if (out == null)
		{
			out = new MonitoredOutputStream(socket.getOutputStream(), outMonitor);
		}
		return out;
	}
}
