/*
 * Carries a variable-length text of lines: a 3-byte header with the type and a 16-bit byte count,
 * followed by the text in UTF-8. The count is filled in only when writing and the text is decoded
 * only when reading, so a packet built from a ByteBuffer has no lines until readFromChannel runs.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

public class ADDLINESPacket extends KLALBPacket {

	private String lines;

	public String getLines() {
		return lines;
	}

	/**
	 * 构造函数 添加线路
	 */
	public ADDLINESPacket(String lines) {
		super(ADDLINES, HEADER_LENGTH);
		this.lines = lines;
	}

	public ADDLINESPacket(ByteBuffer bb) {
		super(bb, HEADER_LENGTH);
	}

	public String toString() {
		return "ADDLINES "+getLines();
	}

	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		byte[] bta = this.lines.getBytes(Charset.forName("UTF-8"));
		// The char cast keeps only 16 bits, so the encoded text must stay at or below 65535 bytes.
		klalbHeader.putChar(1, (char) bta.length);
		super.writeToChannel(dto);
		dto.write(ByteBuffer.wrap(bta));
	}

	@Override
	public void readFromChannel(ReadableByteChannel din) throws IOException {
		super.readFromChannel(din);
		int lth = klalbHeader.getChar(1);
		byte[] b=new byte[lth];
		ByteBuffer wp=ByteBuffer.wrap(b);
		// A channel read may return fewer bytes than asked, so keep reading until the array is
		// full; end of stream before that throws EOFException.
		while(wp.hasRemaining()) {
			if(din.read(wp)==-1)
				throw new EOFException();
		}
		lines=new String(b,Charset.forName("UTF-8"));
	}

	@Override
	public long getTotalLength() {
		return HEADER_LENGTH+lines.getBytes(Charset.forName("UTF-8")).length;
	}
	
	private static final int HEADER_LENGTH = 3;// type + dataLength
}
