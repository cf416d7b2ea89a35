/*
 * Wraps a channel and adds every byte count read or written to each counter in the given arrays,
 * so the caller's AtomicLong objects track the traffic.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicLong;

public class MonitoredChannel implements Channel, ReadableByteChannel, WritableByteChannel {

	private Channel channel;

	private AtomicLong[] totalIn;

	private AtomicLong[] totalOut;

	public MonitoredChannel(Channel channel, AtomicLong[] totalIn, AtomicLong[] totalOut) {
		super();
		this.channel = channel;
		this.totalIn = totalIn;
		this.totalOut = totalOut;
	}

	public Channel getChannel() {
		return channel;
	}

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		// The cast means writing requires a WritableByteChannel, just as read requires a
		// ReadableByteChannel, or ClassCastException is thrown.
		int count = ((WritableByteChannel) channel).write(src);
		for (AtomicLong x : totalOut) {
			x.addAndGet(count);
		}
		return count;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		int count = ((ReadableByteChannel) channel).read(dst);
		// End of stream returns -1, which is passed on without touching the counters; a 0-byte
		// read adds nothing.
		if (count != -1) {
			for (AtomicLong x : totalIn) {
				x.addAndGet(count);
			}
		}
		return count;
	}

}
