/*
 * Sends and receives KLALB packets over a DatagramSocket. writePacket hands each packet to a
 * PacketSpliter whose output channel sends every chunk as one datagram, and readPacket fills a
 * buffer through a PacketRebuilder whose input channel receives one datagram per read. Both
 * channels report open while the socket is open, and the socket is closed only through the link's
 * own close.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.zenrovel.cloud.network.DatagramServerSocket;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.PacketRebuilder;
import org.zenrovel.cloud.network.PacketSpliter;

public class SplitedDatagramKLALBPacketLink extends AbstractKLALBPacketLink implements KLALBPacketLink
{
	private PacketSpliter packetSpliter;
	private PacketRebuilder packetRebuilder;
	private DatagramSocket ds;
	public String toString()
	{
		return new StringBuilder().append(new MultipurposeSocketAddress("UDP",(InetSocketAddress) ds.getLocalSocketAddress()))
		.append( "←" ).append(new MultipurposeSocketAddress("UDP",(InetSocketAddress) ds.getRemoteSocketAddress())).toString();
	}

	public SplitedDatagramKLALBPacketLink(DatagramSocket connectDatagramSocket) throws IOException
	{
		ds = connectDatagramSocket;
		packetSpliter = new PacketSpliter(new WritableByteChannel()
		{

			@Override
			public boolean isOpen()
			{
				return !ds.isClosed();
			}

			@Override
			public void close() throws IOException
			{
				// the socket is closed by the link itself
			}

			@Override
			public int write(ByteBuffer src) throws IOException
			{
				int remaining = src.remaining();
				// Sends from the buffer's backing array starting at its position, so the buffer
				// must be array-backed.
				DatagramPacket dp = new DatagramPacket(src.array(), src.position(), remaining);
				ds.send(dp);
				return remaining;
			}
		}, 1350);
		packetRebuilder = new PacketRebuilder(new ReadableByteChannel()
		{
			@Override
			public boolean isOpen()
			{
				return !ds.isClosed();
			}

			@Override
			public void close() throws IOException
			{
				// the socket is closed by the link itself
			}

			@Override
			public int read(ByteBuffer dst) throws IOException
			{
				DatagramPacket dp;
				// A SubDatagramSocket supplies its own datagrams; any other socket receives into
				// the shared receiveBuffer, which is copied into dst before the next receive
				// reuses it. dst must have room for the whole datagram, or put throws
				// BufferOverflowException.
				if(ds instanceof DatagramServerSocket.SubDatagramSocket)
				{
					dp = ((DatagramServerSocket.SubDatagramSocket)ds).receive();
					dst.put(dp.getData(), 0, dp.getLength());
				}
				else
				{
					dp = new DatagramPacket(receiveBuffer, receiveBuffer.length);
					ds.receive(dp);
					dst.put(dp.getData(), 0, dp.getLength());
				}
				return dp.getLength();
			}

		},1000000000L);
	}

	/**
	 * The field is initialized before the constructor body runs, so the read channel can use it
	 * even though it is declared after the constructor.
	 */
	private byte[] receiveBuffer = new byte[65535];

	@Override
	public void close() throws IOException
	{
		ds.close();
	}

	@Override
	public boolean isClosed()
	{
		return ds.isClosed();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException
	{
		ds.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException
	{
		return ds.getSoTimeout();
	}

	/**
	 * There is nothing to flush, because each chunk is sent as a datagram as soon as it is
	 * written.
	 */
	@Override
	public void flush() throws IOException
	{
	}

	@Override
	public boolean isStream()
	{
		return false;
	}

	@Override
	public void writePacket(ByteBuffer packet) throws IOException
	{
		packetSpliter.write(packet);
	}

	@Override
	public ByteBuffer readPacket() throws IOException
	{
		// 65535 bytes holds any single received datagram, and flip switches the filled buffer from
		// writing to reading before it is returned.
		ByteBuffer buffer = NetworkPacket.bufferAllocator.allocate(65535);
		packetRebuilder.read(buffer);
		buffer.flip();
		return buffer;
	}
}
