/*
 * Contract for a connection that carries KLALB packets both ways, with an explicit flush, a read
 * call, close state, socket-style timeouts, and isStream to tell whether the link is stream-based.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.SocketException;

public interface KLALBPacketLink {
	void writeKLALBPacket(KLALBPacket pack) throws IOException;

	void flush() throws IOException;

	KLALBPacket readKLALBPacket() throws IOException;

	void close() throws IOException;

	boolean isClosed();

	void setSoTimeout(int timeout) throws SocketException;

	int getSoTimeout() throws SocketException;

	@Override
	String toString();

	boolean isStream();
}
