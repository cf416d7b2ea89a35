/*
 * Defines the segment-routing TLV type codes and a factory that reads one TLV from a channel. The
 * factory reads only the type byte and picks a subclass for PAD1, PADN, DETNET or ACKSEQS. Any
 * other code, including HMAC and SEQS, falls back to this generic class. The chosen object then
 * reads the rest from the same channel.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.ipv6.TLV;

public class IPv6SegmentRoutingTLV extends TLV {
	public static final int PAD1 =           0x00;
	public static final int PADN =           0x04;
	public static final int HMAC =           0x05;
	public static final int DETNET =         0x06;
	public static final int SEQS =           0x07;
	public static final int ACKSEQS =        0x08;

	public IPv6SegmentRoutingTLV(ByteBuffer header) {
		// The single-argument constructors pass true for shouldAutomaticallyReadData.
		this(header,true);
	}
	public  IPv6SegmentRoutingTLV(ByteBuffer header, boolean shouldAutomaticallyReadData) {
		super(header,shouldAutomaticallyReadData);
	}

	public IPv6SegmentRoutingTLV(int type) {
		this(type,true);
		
	}
	public  IPv6SegmentRoutingTLV(int type, boolean shouldAutomaticallyReadData) {
		super(type,shouldAutomaticallyReadData);
		
	}





	public static IPv6SegmentRoutingTLV readIPv6SegmentRoutingTLVFromChannel(ReadableByteChannel din)
			throws IOException {
		ByteBuffer bbf = NetworkPacket.bufferAllocator.allocate(2);
		// The buffer holds two bytes, but the limit of 1 makes the loop stop as soon as the type
		// byte has arrived.
		bbf.limit(1);// read only type
		// The check comes before each read, so a read that returns 0 just loops again; if the
		// stream ends before the type byte arrives, the method returns null.
		do {
			if (!bbf.hasRemaining()) {
				int type = bbf.get(0) & 0xFF;
				switch (type) {
			 
				case PAD1:// PAD1
					IPv6SegmentRoutingTLV rtlv = new PAD1SegmentRoutingTLV(bbf);
					rtlv.readFromChannel(din);
					return rtlv;
				case PADN:// PADN
					rtlv = new PADNSegmentRoutingTLV(bbf);
					rtlv.readFromChannel(din);
					return rtlv;
				case DETNET:
					rtlv = new DetNetSRv6TLV(bbf);
					rtlv.readFromChannel(din);
					return rtlv;
				case ACKSEQS:// ACK/Sequence number
					rtlv = new ACKSEQSSegmentRoutingTLV(bbf);
					rtlv.readFromChannel(din);
					return rtlv;
				default:
					rtlv = new IPv6SegmentRoutingTLV(bbf);
					rtlv.readFromChannel(din);
					return rtlv;
				}

			}
		} while (din.read(bbf) != -1);
		return null;

	}

	public static void writeIPv6SegmentRoutingTLVToChannel(WritableByteChannel dto,
			IPv6SegmentRoutingTLV tlv) throws IOException {
		tlv.writeToChannel(dto);

	}



}
