/*
 * Reads hop-by-hop option TLVs from a channel. It consumes only the type byte, picks a subclass by
 * that code and leaves the rest to that object's readFromChannel, which receives the same buffer.
 * Codes with no subclass fall back to this generic class. Writing simply delegates to the TLV's
 * own writeToChannel.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.zenrovel.cloud.network.NetworkPacket;

public class IPv6HopByHopTLV extends TLV{
    // 常见类型定义
    public static final int PAD1 = 0x00;
    public static final int PADN = 0x01;
    public static final int JUMBO_PAYLOAD = 0xC2;
    public static final int ROUTER_ALERT = 0x05;
    public static final int KLALB_OAM = 0x3E;
    public static final int KLALB_PASSPORT = 0x1E;
    
    public IPv6HopByHopTLV(ByteBuffer header) {this(header,true);}
    public IPv6HopByHopTLV(ByteBuffer header,boolean withHeader) {super(header,withHeader);}
    public IPv6HopByHopTLV(int type) {this(type,true);}
    public IPv6HopByHopTLV(int type,boolean withHeader) {super(type, withHeader);}
    
    public static IPv6HopByHopTLV readIPv6HopByHopTLVFromChannel(ReadableByteChannel channel) throws IOException {
    	ByteBuffer buffer = NetworkPacket.bufferAllocator.allocate(2);
    	// A limit of 1 makes the loop read just the type byte, leaving every later byte in the
    	// channel for the chosen TLV.
    	buffer.limit(1);
    	while(buffer.hasRemaining()) {
    		if(channel.read(buffer)==-1) {
    			// null means the stream ended before a type byte arrived, so callers must check
    			// for it.
    			return null;
    		}
    	}
        // Masking with 0xff turns the signed byte into 0 to 255, so codes such as 0xC2 match their
        // case labels.
        int type = buffer.get(0)&0xff;
        IPv6HopByHopTLV htlv;
        switch (type) {
            case PAD1:
            	htlv = new Pad1HopByHopTLV(buffer);
            	break;
            case PADN:
            	htlv = new PadNHopByHopTLV(buffer);
            	break;
            case ROUTER_ALERT:
            	htlv = new RouterAlertHopByHopTLV(buffer,true);
            	break;
            case JUMBO_PAYLOAD:
            	htlv = new JumboPayloadHopByHopTLV(buffer,true);
            	break;
            case KLALB_OAM:
            	htlv = new KLALBOAMHopByHopTLV(buffer);
            	break;
            case KLALB_PASSPORT:
            	htlv = new KLALBPassportHopByHopTLV(buffer);
            	break;
            // Any code without a case above is still read, as a generic IPv6HopByHopTLV with
            // header.
            default:
            	htlv = new IPv6HopByHopTLV(buffer,true);
        }
        htlv.readFromChannel(channel, 0L);
        return htlv;
	}
    public static void writeIPv6HopByHopTLVToChannel(WritableByteChannel channel,IPv6HopByHopTLV tlv) throws IOException {
    	tlv.writeToChannel(channel);
	}
    
	@Override
	public String toString() {
		return "IPv6HopByHopTLV [getType()=" + getType() + ", getDataLength()=" + getDataLength() + "]";
	}
    
}
