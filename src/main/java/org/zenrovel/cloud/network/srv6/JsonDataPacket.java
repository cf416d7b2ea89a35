/*
 * Carries a JSON string as a KLALB routing-protocol packet of type JSON_DATA. It is framed as a
 * 3-byte header, whose 16-bit field at offset 1 holds the UTF-8 byte length, followed by the
 * payload. A shared Gson instance converts KLALBRoutingProtocolJsonData to and from the text.
 * writeToChannel sets the length before the parent writes the header, and readFromChannel reads
 * the header before it uses that length.
 */
package org.zenrovel.cloud.network.srv6;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;

public class JsonDataPacket extends KLALBRoutingProtocolPacket implements  Serializable{

	 
	/**
	 * This field is held only in memory; it is never written to or read from a channel.
	 */
	private Object         userCallback;
	private String data;
	private static final int HEADER_LENGTH = 2 + 1;
	
	private static Gson gson; 
	static {
		 GsonBuilder gb =new GsonBuilder();
		 MultipurposeSocketAddress.registerToGsonBuilder(gb);
		 gson=gb.create();
	}

	public Object getUserCallback() {
		return userCallback;
	}

	public void setUserCallback(Object userCallback) {
		this.userCallback = userCallback;
	}

	@Override
	protected long getHeaderSize() {
		return HEADER_LENGTH;
	}

	public String getData() {
		return data;
	}
	
	public KLALBRoutingProtocolJsonData getDecodedData() {
		// The stored text is parsed on every call; no result is cached.
		return gson.fromJson(data, KLALBRoutingProtocolJsonData.class);
	}

	public JsonDataPacket(String data) {
		super(JSON_DATA);
		this.data=data;
	}
	
	public JsonDataPacket(KLALBRoutingProtocolJsonData data) {
		this(gson.toJson(data));
	}

	/**
	 * data stays null until readFromChannel fills it.
	 */
	public JsonDataPacket(ByteBuffer bb) {
		super(bb);
	}

	@Override
	public String toString() {
		return "JsonDATA "+getData();
	}

	@Override
	public void writeToChannel(WritableByteChannel dto) throws IOException {
		byte[] bta = data.getBytes(Charset.forName("UTF-8"));
		getHeader().putChar(1, (char) (bta.length));
		super.writeToChannel(dto);
		dto.write(ByteBuffer.wrap(bta));
	}

	@Override
	public void readFromChannel(ReadableByteChannel din) throws IOException {
		super.readFromChannel(din);

		int lth = getHeader().getChar(1);
		// A zero length gives an empty array, so the loop returns an empty string at once without
		// reading.
		byte[] b = new byte[lth];
		ByteBuffer wp = ByteBuffer.wrap(b);
		do {
			if (!wp.hasRemaining()) {
				data = new String(b, Charset.forName("UTF-8"));
				return;
			}

		} while (din.read(wp) != -1);
		throw new EOFException();
	}

	@Override
	public long getTotalLength() {
		// The count uses encoded bytes, not chars: the payload {} gives 3 + 2 = 5.
		return HEADER_LENGTH+data.getBytes(Charset.forName("UTF-8")).length;
	}

}
