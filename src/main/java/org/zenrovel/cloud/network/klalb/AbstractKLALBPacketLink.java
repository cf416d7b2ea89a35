/*
 * Turns KLALB packets into whole byte buffers and back, leaving subclasses to move those buffers
 * over the real transport through writePacket and readPacket.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.io.KNEChannels;

public abstract class AbstractKLALBPacketLink implements KLALBPacketLink {

	/**
	 * Static, so one value is shared by every link instance.
	 */
	private static int defaultSoTimeout = 60000;

	public static int getDefaultSoTimeout() {
		return defaultSoTimeout;
	}

	public static void setDefaultSoTimeout(int defaultSoTimeout) {
		AbstractKLALBPacketLink.defaultSoTimeout = defaultSoTimeout;
	}

	@Override
	public void writeKLALBPacket(KLALBPacket kp) throws IOException {
		// Sized from getTotalLength, so a packet's reported length must match the bytes it
		// serializes.
		ByteBuffer dataWrite = NetworkPacket.bufferAllocator.allocate((int)kp.getTotalLength());
		dataWrite.clear();
		KLALBPacket.writeKLALBPacketToChannel(KNEChannels.newWritableChannel(dataWrite), kp);
		// Flip so the buffer spans exactly the written bytes, starting at position zero, for
		// writePacket.
		dataWrite.flip();
		writePacket(dataWrite);
	}

	protected abstract void writePacket(ByteBuffer packet)
			throws IOException;

	@Override
	public KLALBPacket readKLALBPacket() throws IOException {
		ByteBuffer buffer=readPacket();
		// A null buffer from the transport is passed on as a null packet.
		if(buffer==null)
			return null;
		return KLALBPacket.readKLALBPacketFromChannel(KNEChannels.newReadableChannel(buffer));
	}
	
	protected abstract ByteBuffer readPacket() throws IOException;

}
