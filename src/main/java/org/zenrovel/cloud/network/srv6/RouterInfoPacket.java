/*
 * Carries a RouterInfo behind a 10-byte header: type at byte 0, a flood flag at byte 1, and the
 * ASN as a long at bytes 2 through 9. Writing sends the header and then the RouterInfo body;
 * reading fills the header and then parses a fresh RouterInfo from the same channel.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class RouterInfoPacket extends KLALBRoutingProtocolPacket implements Serializable {

	private RouterInfo rinfo;

	public RouterInfoPacket(RouterInfo routerInfo, boolean flood, long asn) {
		super(KLALBRoutingProtocolPacket.RINFO);
		getHeader().put(1, (byte) (flood ? 1 : 0));
		getHeader().putLong(2, asn);
		this.rinfo = routerInfo;
	}

	/**
	 * Used when reading; rinfo stays null until readFromChannel runs, and both toString and
	 * writeToChannel need it set.
	 */
	protected RouterInfoPacket(ByteBuffer klalbHeader) {
		super(klalbHeader);

	}

	public boolean isFlood() {
		if ((getHeader().get(1) & 0x01) == 1) {
			return true;
		}
		return false;

	}
	public long getASN() {
		return getHeader().getLong(2);
	}

	public RouterInfo getRinfo() {
		return rinfo;
	}

	@Override
	protected long getHeaderSize() {
		return super.getHeaderSize() + 8 + 1;
	}

	@Override
	public long getTotalLength() {
		return super.getTotalLength();
	}

	public void setRinfo(RouterInfo rinfo) {
		this.rinfo = rinfo;
	}

	@Override
	public String toString() {
		return rinfo.toString();
	}

	@Override
	public void writeToChannel(WritableByteChannel fc) throws IOException {
		super.writeToChannel(fc);
		rinfo.writeToChannel(fc);

	}

	@Override
	public void readFromChannel(ReadableByteChannel rc, long length) throws IOException {
		super.readFromChannel(rc, length);

		rinfo = new RouterInfo();
		rinfo.readFromChannel(rc, length);

	}

}
