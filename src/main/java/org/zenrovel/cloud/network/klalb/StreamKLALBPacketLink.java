/*
 * Carries KLALB packets over one connected TCP socket, framing them through a KLALBOutputStream
 * and KLALBInputStream wrapped around the socket's own streams. Typed packets go through
 * KLALBPacket's static read and write helpers, while raw ByteBuffer packets go straight to the
 * wrapped streams. Timeout, close state and shutdown are all delegated to the socket.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;

/**
 * <pre>  
 * 类名称：StreamKLALBPacketLink   
 */
public class StreamKLALBPacketLink extends AbstractKLALBPacketLink
		implements KLALBPacketLink {

	@Override
	public String toString() {
		// Prints the local address, then the remote one, both tagged TCP, so a socket that is not
		// connected yields no remote address to print.
		return new MultipurposeSocketAddress("TCP",
				(InetSocketAddress) connectSocket.getLocalSocketAddress())
						+ "←"
						+ new MultipurposeSocketAddress(
								"TCP",
								(InetSocketAddress) connectSocket
										.getRemoteSocketAddress());
	}

	private Socket connectSocket;

	private KLALBInputStream in;
	private KLALBOutputStream out;

	public StreamKLALBPacketLink(Socket client) throws IOException {
		// The socket must be stored before setSoTimeout runs, because that method delegates to
		// this field.
		this.connectSocket = client;
		client.setTcpNoDelay(true);
		setSoTimeout(getDefaultSoTimeout());
		out = new KLALBOutputStream(client.getOutputStream());
		out.flush();
		in = new KLALBInputStream(client.getInputStream());
	}

	@Override
	public void writeKLALBPacket(KLALBPacket kp) throws IOException {
		KLALBPacket.writeKLALBPacketToStream(out, kp);
	}

	@Override
	public KLALBPacket readKLALBPacket() throws IOException {
		return KLALBPacket.readKLALBPacketFromStream(in);
	}

	@Override
	public void close() throws IOException {
		// Closing the socket also closes both of its streams, so out and in are not closed
		// separately.
		connectSocket.close();
	}

	@Override
	public boolean isClosed() {
		return connectSocket.isClosed();
	}

	@Override
	public void setSoTimeout(int val) throws SocketException {
		connectSocket.setSoTimeout(val);
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return connectSocket.getSoTimeout();
	}

	@Override
	public void flush() throws IOException {
		this.out.flush();
	}

	@Override
	public boolean isStream() {
		return true;
	}

	@Override
	public void writePacket(ByteBuffer kp) throws IOException {
		this.out.writePacket(kp);
	}

	@Override
	public ByteBuffer readPacket() throws IOException {
		return in.readPacket();
	}

}
