/*
 * Sends and receives each KLALB packet as exactly one UDP datagram on a socket supplied by the
 * caller. Outgoing bytes are staged in one reusable array and incoming ones in another. Each
 * received datagram is then copied into a fresh buffer of its own size, so a returned buffer is
 * not overwritten by the next receive.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.DatagramServerSocket;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.NetworkPacket;

public class DatagramKLALBPacketLink extends AbstractKLALBPacketLink implements KLALBPacketLink {

	private DatagramSocket ds;

	public String toString() {
		return new MultipurposeSocketAddress("UDP", (InetSocketAddress) ds.getLocalSocketAddress()) + "←"
				+ new MultipurposeSocketAddress("UDP", (InetSocketAddress) ds.getRemoteSocketAddress());
	}
	
	public DatagramKLALBPacketLink(DatagramSocket connectDatagramSocket) throws IOException {
		ds = connectDatagramSocket;
	}

	private ByteArrayOutputStream bos = new ByteArrayOutputStream(65535);
	private DataOutputStream dos = new DataOutputStream(bos);
	byte[] b = new byte[65536];

	@Override
	public void writePacket(ByteBuffer kp) throws IOException {
		int length=kp.remaining();
		// A payload longer than the 65536-byte array makes this copy throw.
		kp.get(b,0,length);
		// The datagram carries no address, so the socket must already be connected for send to
		// know where it goes.
		DatagramPacket dp = new DatagramPacket(b, length);
		ds.send(dp);
	}

	byte[] c = new byte[65536];

	@Override
	public ByteBuffer readPacket() throws IOException {

		DatagramPacket dp;
		// Server!
		if (ds instanceof DatagramServerSocket.SubDatagramSocket) {
			dp = ((DatagramServerSocket.SubDatagramSocket) ds).receive();
		} else {
			dp = new DatagramPacket(c, c.length);
			ds.receive(dp);
		}
		
		ByteBuffer bbf=NetworkPacket.bufferAllocator.allocate(dp.getLength());
		bbf.put(dp.getData(), 0, dp.getLength());
		bbf.flip();
		return bbf;
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public void close() throws IOException {
		ds.close();
	}

	@Override
	public boolean isClosed() {
		return ds.isClosed();
	}

	@Override
	public boolean isStream() {
		// False because datagram boundaries already mark where each packet ends.
		return false;
	}

	@Override
	public void setSoTimeout(int val) throws SocketException {
		ds.setSoTimeout(val);
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return ds.getSoTimeout();
	}

}
