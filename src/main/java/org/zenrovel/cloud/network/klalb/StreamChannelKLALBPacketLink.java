/*
 * Carries length-prefixed packets over a TCP SocketChannel, either directly or through a
 * BufferedChannel of 64*1024*4 = 262144 bytes. Each packet is framed as a 4-byte int holding the
 * payload length, followed by the payload. writePacket and readPacket use this framing, while
 * writeKLALBPacket and readKLALBPacket hand the same channels to KLALBPacket's own codec. A daemon
 * watchdog thread shares timeoutTimer, timerenabled and sotimeout with readPacket. It closes the
 * socket when a single read runs longer than sotimeout milliseconds.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.SocketChannel;

import org.zenrovel.cloud.network.BufferedChannel;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.ThreadTool;
import org.zenrovel.io.KNEChannels;

public class StreamChannelKLALBPacketLink extends AbstractKLALBPacketLink implements KLALBPacketLink {
	private static final boolean debug = false;
	private volatile long timeoutTimer;
	private volatile boolean timerenabled = false;
	private boolean enableBuffer = true;
	/**
	 * Polls every 5 ms until the socket closes. sotimeout is in milliseconds, so 3000 becomes
	 * 3000*1000000 = 3e9 ns; the long cast keeps that product from overflowing int. A sotimeout of
	 * zero or less disables the check.
	 */
	private Runnable timeouter = new Runnable() {

		@Override
		public void run() {
			timeoutTimer = System.nanoTime();
			while (connectSocket.isOpen()) {
				if (timerenabled && sotimeout > 0 && System.nanoTime()
						- timeoutTimer > ((long) sotimeout) * 1000000L && connectSocket != null) {
					try {
						connectSocket.close();
					} catch (IOException e) {
					}
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	};

	private SocketChannel connectSocket;
	private ScatteringByteChannel readableChannel;
	private GatheringByteChannel writableChannel;

	@Override
	public String toString() {
		try {
			return new MultipurposeSocketAddress("TCP", ((InetSocketAddress) ((connectSocket).getLocalAddress())))
					+ "←" + (new MultipurposeSocketAddress("TCP",
							((InetSocketAddress) ((connectSocket).getRemoteAddress())))
							+ "");
		} catch (Exception e) {
			e.printStackTrace();
			return "?←?";
		}
	}

	private int sotimeout = getDefaultSoTimeout();

	public StreamChannelKLALBPacketLink(SocketChannel connectSocket) throws IOException {
		this(connectSocket, true);
	}

	/**
	 * With enableBuffer false, reads and writes go straight to the socket, and checkflush has
	 * nothing to flush.
	 */
	public StreamChannelKLALBPacketLink(SocketChannel connectSocket, boolean enableBuffer) throws IOException {

		try {
			this.connectSocket = connectSocket;
			if (enableBuffer) {
				BufferedChannel buf = new BufferedChannel(connectSocket, connectSocket,
						64 * 1024 * 4);
				readableChannel = buf;
				writableChannel = buf;
			} else {
				readableChannel = connectSocket;
				writableChannel = connectSocket;
			}
			this.enableBuffer = enableBuffer;
			// TCP_NODELAY stops small packets from being held back by the socket before they are
			// sent.
			connectSocket.setOption(StandardSocketOptions.TCP_NODELAY, true);

			// The watchdog starts here and runs for the life of the socket, but it only acts while
			// readPacket has timerenabled set.
			ThreadTool.makeVDaemonThread("连接超时计时线程", timeouter);

			new KLALBOutputStream(Channels.newOutputStream(writableChannel));

			// The write side is flushed before the read side is wrapped.
			if (writableChannel instanceof BufferedChannel) {
				((BufferedChannel) writableChannel).flush();
			}

			new KLALBInputStream(Channels.newInputStream(readableChannel));
		} catch (Throwable e) {
			connectSocket.close();
			throw e;
		}

	}

	@Override
	public void close() throws IOException {
		connectSocket.close();
	}

	@Override
	public boolean isClosed() {
		return !connectSocket.isOpen();
	}

	@Override
	public void setSoTimeout(int val) throws SocketException {
		sotimeout = val;
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return sotimeout;
	}

	@Override
	public void flush() throws IOException {
		checkflush();

	}

	public boolean isStream() {
		return true;
	}

	@Override
	public void writePacket(ByteBuffer kp) throws IOException {
		// The header carries kp.limit() as the length. A gathering write then sends the header and
		// the payload in one call, and the flush pushes buffered bytes onto the socket.
		ByteBuffer szeWrite = NetworkPacket.bufferAllocator.allocate(4);
		szeWrite.limit(4);
		szeWrite.putInt(kp.limit());
		szeWrite.flip();
		KLALBVirtualSocketChannel obj = null;
		writableChannel.write(new ByteBuffer[] { szeWrite, kp });
		checkflush();

	}

	@Override
	public ByteBuffer readPacket() throws IOException {
		ByteBuffer szeRead = NetworkPacket.bufferAllocator.allocate(4);
		// The timer restarts for each packet, so sotimeout bounds one whole packet read rather
		// than the idle time of the connection.
		timeoutTimer = System.nanoTime();
		timerenabled = true;
		szeRead.clear();
		szeRead.limit(4);
		try {
			KNEChannels.readFully(readableChannel, szeRead);
			szeRead.flip();
			int size = szeRead.getInt(0);
			// The length is checked before allocation, so a corrupt or hostile header cannot
			// request a negative or oversized buffer.
			if (size < 0 || size > KLALBPacket.MAX_LENGTH) {
				throw new IOException("Invalid packet length: " + size);
			}
			ByteBuffer kp = NetworkPacket.bufferAllocator.allocate(size);
			kp.limit(size);

			KNEChannels.readFully(readableChannel, kp);
			kp.flip();

			return kp;
		} finally {
			// The timer is disarmed even when the read fails, so the watchdog never closes the
			// socket between reads.
			timerenabled = false;
		}
	}

	@Override
	public void writeKLALBPacket(KLALBPacket kp) throws IOException {
		KLALBPacket.writeKLALBPacketToChannel(writableChannel, kp);
	}

	private void checkflush() throws IOException {
		if (writableChannel instanceof BufferedChannel) {
			((BufferedChannel) writableChannel).flush();
		} else if (writableChannel instanceof KLALBVirtualSocketChannel) {
			((KLALBVirtualSocketChannel) writableChannel).flush();

		}
	}

	@Override
	public KLALBPacket readKLALBPacket() throws IOException {

		return KLALBPacket.readKLALBPacketFromChannel(readableChannel);

	}

}
