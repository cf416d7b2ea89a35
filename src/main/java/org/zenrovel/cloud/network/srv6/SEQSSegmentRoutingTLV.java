/*
 * Sequence TLV whose data buffer holds fields at fixed offsets: promise flag at byte 0, keep-order
 * flag at 1, flow number int at 2–5, sequence long at 6–13 and the UUID halves at 14–21 and 22–29.
 * Every accessor uses absolute-index get/put, so none of them moves the buffer position. Channel
 * I/O is left to the superclass.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.UUID;

public class SEQSSegmentRoutingTLV extends IPv6SegmentRoutingTLV {

	public SEQSSegmentRoutingTLV(ByteBuffer klalbHeader) {
		super(klalbHeader);

	}

	@Override
	public String toString() {
		return "SEQSSegmentRoutingTLV [getSequence()=" + getSequence() + "]";
	}

	/**
	 * The flow number is not set here, so bytes 2–5 keep whatever the new data buffer already
	 * holds.
	 */
	public SEQSSegmentRoutingTLV(long sequence, UUID uuid, boolean promise,boolean keeporder) {
		super(SEQS);
		setSequence(sequence);
		setUUID(uuid);
		setPromise(promise);
		setKeepOrder(keeporder);
		// Limit 30 is one past the last UUID byte (22 + 8), so the data ends right after these
		// fields.
		getData().limit(30);

	}

	public void setUUID(UUID uuid) {
		getData().putLong(14, uuid.getMostSignificantBits());
		getData().putLong(22, uuid.getLeastSignificantBits());
	}

	public UUID getUUID() {
		return new UUID(getData().getLong(14), getData().getLong(22));
	}

	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		super.writeToChannel(dto);

	}

	@Override
	public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
		super.readFromChannel(din, length);

	}

	public long getSequence() {
		return getData().getLong(6);
	}

	public void setSequence(long sequence) {
		getData().putLong(6, sequence);
	}

	public int getFlowNumber() {
		return getData().getInt(2);
	}

	public void setFlowNumber(int flowsequence) {
		getData().putInt(2, flowsequence);
	}

	public boolean isPromise() {
		// Any nonzero byte reads as true, but the setters write only 0 or 1.
		return getData().get(0) != 0 ;
		
	}

	public void setPromise(boolean promise) {
		if (promise)
			getData().put(0, (byte) 1);
		else
			getData().put(0, (byte) 0);
	}

	
	public boolean isKeepOrder() {
		return getData().get(1) != 0;
	}

	public void setKeepOrder(boolean keeporder) {
		if (keeporder)
			getData().put(1, (byte) 1);
		else
			getData().put(1, (byte) 0);
	}

}
