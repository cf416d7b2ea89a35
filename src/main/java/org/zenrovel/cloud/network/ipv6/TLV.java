/*
 * Encodes a type-length-value option as a one- or two-byte header plus, in default mode, a
 * separate data buffer. The PAD1 type gets a one-byte header with no length byte and no data.
 * Other types carry a length byte, which writeToChannel refreshes from the data limit and
 * readFromChannel uses to decide how many data bytes to read. The header length is set at
 * construction and reading does not change it.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.zenrovel.cloud.network.NetworkPacket;

public class TLV extends NetworkPacket {

	/**
	 * Two bytes, type and length, for every type except PAD1, which uses one.
	 */
	private int  headerLength=2;
	public static final int PAD1 = 0;
	
	private boolean isDefault;
	protected ByteBuffer header;
	private ByteBuffer data;

	/**
	 * The type is taken from byte 0 of the given buffer, which must already hold it; 256 bytes
	 * covers any length byte value up to 255.
	 */
	public TLV(ByteBuffer header,boolean isDefault) {
		this.header = header;
		this.isDefault = isDefault;
		if(getType()==PAD1){
			setHeaderLength(1);
		}
		if (isDefault && getHeaderLength()>1 ){
			this.data = NetworkPacket.bufferAllocator.allocate(256);
		}
	}

	public TLV(int type,boolean isDefault) {
		if(type==PAD1){
			setHeaderLength(1);
		}
		// Allocated only after the header length is known, so PAD1 gets a one-byte header.
		this.header = NetworkPacket.bufferAllocator.allocate(getHeaderLength());
		this.isDefault = isDefault;
		this.header.put((byte) type);
		// PAD1 has no length byte
		if (getHeaderLength()>1){
			this.header.put((byte) 0);
		}
		this.header.flip();
		if (isDefault  && getHeaderLength()>1){
			this.data = NetworkPacket.bufferAllocator.allocate(256);
		}
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public ByteBuffer getData() {
		return data;
	}

	/**
	 * With a data limit of 6 the total is 2 + 6 = 8; PAD1 is always 1.
	 */
	@Override
	public long getTotalLength() {
		return getHeaderLength() + (isDefault && getHeaderLength()>1?data.limit():0);
	}

	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		// The byte cast keeps the low eight bits, so a data limit of 256 would be written as
		// length 0.
		if (isDefault && getHeaderLength()>1){
			setDataLength(data.limit());
		}
		// slice(0, limit) writes from index 0, whatever the header's current position.
		header.limit(getHeaderLength());
		dto.write(header.slice(0, header.limit()));
		if (isDefault && getHeaderLength()>1){
			dto.write(data.slice(0, data.limit()));
		}
	}

	
	/**
	 * The length argument is ignored; the header buffer is expected at position 0, as the
	 * constructors and the final flip leave it.
	 */
	@Override
	public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
		header.limit(1);
		while (header.hasRemaining()) {
			if (din.read(header) == -1) {
				throw new EOFException();
			}
		}
		if(getHeaderLength()>1){
			header.limit(2);			
			while(header.hasRemaining()){
				if (din.read(header) == -1) {
					throw new EOFException();
				}
			}
		}
		header.flip();
		
		// The number of data bytes read comes from the length byte just read, capped by the
		// 256-byte buffer.
		if (isDefault && getHeaderLength()>1){		
			data.clear();
			data.limit(getDataLength());
			while(data.hasRemaining()){
				if (din.read(data) == -1) {
					throw new EOFException();
				}
			}
			data.flip();
		}
	}

	@Override
	protected boolean needEndPosition() {
		return false;
	}

	public int getType() {
		return 0xFF & header.get(0);
	}
	public void setType(int type) {
		header.put(0, (byte) type);
	}
	public int getDataLength() {
		return 0xFF & header.get(1);
	}
	public void setDataLength(int dataLength) {
		header.put(1, (byte) dataLength);
	}
	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	@Override
	public String toString() {
		return "TLV [getType()=" + getType() + ", getDataLength()=" + getDataLength() + "]";
	}

}
