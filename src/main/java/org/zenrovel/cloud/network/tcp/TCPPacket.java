/*
 * Models a TCP segment carried as an IPv6 payload. It is built from a fixed 20-byte header buffer
 * whose fields are read and written at absolute offsets, a list of option objects, and the payload
 * buffer inherited from the parent class. Most setters range-check their value before packing it
 * into the header. The flag accessors go through the byte at offset 13, except NS, which is the
 * low bit of offset 12. writeToChannel recomputes the data offset from the current options, then
 * emits header, options, NOP padding and payload; readFromChannel reverses this, rebuilding the
 * options list and refilling the payload.
 */
package org.zenrovel.cloud.network.tcp;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;

public class TCPPacket extends IPv6Packet.IPv6DefaultPayload {
    public static final int TCP_PROTOCOL_NUMBER = 6;
    
    /**
     * 20 bytes is the header with no options; 40 is the most option space the 4-bit data offset
     * can describe (15 words = 60 bytes, minus the 20 fixed bytes).
     */
    private static final int TCP_HEADER_MIN_LENGTH = 20;
    private static final int TCP_OPTIONS_MAX_LENGTH = 40;
    
    /**
     * Masks over the flags byte at offset 13, used by the is/set accessors below through getFlags
     * and setFlag.
     */
    private static final int FLAG_NS = 0x100;
    private static final int FLAG_CWR = 0x80;
    private static final int FLAG_ECE = 0x40;
    private static final int FLAG_URG = 0x20;
    private static final int FLAG_ACK = 0x10;
    private static final int FLAG_PSH = 0x08;
    private static final int FLAG_RST = 0x04;
    private static final int FLAG_SYN = 0x02;
    private static final int FLAG_FIN = 0x01;
    
    /**
     * Holds only the 20 fixed header bytes; options live in the list below as objects and are
     * serialised only in writeToChannel.
     */
    private ByteBuffer header;
    private List<TCPOptionTLV> options;
    
    public TCPPacket() {
        super(TCP_PROTOCOL_NUMBER);
        this.header = NetworkPacket.bufferAllocator.allocate(TCP_HEADER_MIN_LENGTH);
        this.options = new ArrayList<>();
        // A data offset of 5 words (20 bytes) marks a header with no options; writeToChannel
        // overwrites it once options have been added.
        setDataOffset(5);
    }
    
    public int getSrcPort() {
        // Masking with 0xFFFF turns the signed short back into an unsigned port, e.g. stored bits
        // 0xFFFF read as 65535 instead of -1.
        return header.getShort(0) & 0xFFFF;
    }
    
    public void setSrcPort(int srcPort) {
        if (srcPort < 0 || srcPort > 65535) {
            throw new IllegalArgumentException("Source port must be between 0 and 65535");
        }
        header.putShort(0, (short) srcPort);
    }
    
    public int getDstPort() {
        return header.getShort(2) & 0xFFFF;
    }
    
    public void setDstPort(int dstPort) {
        if (dstPort < 0 || dstPort > 65535) {
            throw new IllegalArgumentException("Destination port must be between 0 and 65535");
        }
        header.putShort(2, (short) dstPort);
    }
    
    public long getSeqNumber() {
        // Masking into a long keeps sequence numbers of 2^31 and above positive, e.g. bytes FF FF
        // FF FF read as 4294967295.
        return header.getInt(4) & 0xFFFFFFFFL;
    }
    
    public void setSeqNumber(long seqNumber) {
        if (seqNumber < 0 || seqNumber > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Sequence number must be between 0 and 2^32-1");
        }
        header.putInt(4, (int) seqNumber);
    }
    
    public long getAckNumber() {
        return header.getInt(8) & 0xFFFFFFFFL;
    }
    
    public void setAckNumber(long ackNumber) {
        if (ackNumber < 0 || ackNumber > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Acknowledgment number must be between 0 and 2^32-1");
        }
        header.putInt(8, (int) ackNumber);
    }
    
    public int getDataOffset() {
        // The data offset is the high nibble of byte 12, counted in 32-bit words, e.g. byte 0x70
        // gives 7, a 28-byte header.
        return (header.get(12) >>> 4) & 0x0F;
    }
    
    public void setDataOffset(int dataOffset) {
        if (dataOffset < 5 || dataOffset > 15) {
            throw new IllegalArgumentException("Data offset must be between 5 and 15");
        }
        // Keeps the low nibble, which holds the reserved bits and NS, while replacing the high
        // nibble.
        header.put(12, (byte) ((header.get(12) & 0x0F) | ((dataOffset & 0x0F) << 4)));
    }
    
    public boolean isNS() {
    	// NS shares byte 12 with the data offset, as its lowest bit.
    	if (((header.get(12) & 0x01)) != 0) {
            return true;
    	}
        return false;
    }
    
    public void setNS(boolean ns) {
    	if (ns) {
    		header.put(12, (byte) (header.get(12) | 0x01));
    	} else {
    		// Clearing with 0xFE leaves the data offset nibble and the other low bits untouched.
    		header.put(12, (byte) (header.get(12) & 0xFE));
    	}
    }
    
    public int getFlags() {
        return header.get(13) & 0xFF;
    }
    
    public void setFlags(int flags) {
        // The byte cast keeps only the low 8 bits of flags.
        header.put(13, (byte) flags);
    }
    
    public boolean isCWR() {
    	if ((getFlags() & FLAG_CWR) != 0) {
            return true;
    	}
        return false;
    }
    
    public void setCWR(boolean cwr) {
        setFlag(FLAG_CWR, cwr);
    }
    
    public boolean isECE() {
    	if ((getFlags() & FLAG_ECE) != 0) {
            return true;
    	}
        return false;
    }
    
    public void setECE(boolean ece) {
        setFlag(FLAG_ECE, ece);
    }
    
    public boolean isURG() {
    	if ((getFlags() & FLAG_URG) != 0) {
            return true;
    	}
        return false;
    }
    
    public void setURG(boolean urg) {
        setFlag(FLAG_URG, urg);
    }
    
    public boolean isACK() {
    	if ((getFlags() & FLAG_ACK) != 0) {
    		return true;
    	}
        return false;
    }
    
    public void setACK(boolean ack) {
        setFlag(FLAG_ACK, ack);
    }
    
    public boolean isPSH() {
    	if ((getFlags() & FLAG_PSH) != 0) {
    		return true;
    	}
    	return false;
    }
    
    public void setPSH(boolean psh) {
        setFlag(FLAG_PSH, psh);
    }
    
    public boolean isRST() {
    	if ((getFlags() & FLAG_RST) != 0) {
            return true;
    	}
        return false;
    }
    
    public void setRST(boolean rst) {
        setFlag(FLAG_RST, rst);
    }
    
    public boolean isSYN() {
    	if ((getFlags() & FLAG_SYN) != 0) {
            return true;
    	}
        return false;
    }
    
    public void setSYN(boolean syn) {
        setFlag(FLAG_SYN, syn);
    }
    
    public boolean isFIN() {
    	if ((getFlags() & FLAG_FIN) != 0) {
            return true;
    	}
        return false;
    }
    
    public void setFIN(boolean fin) {
        setFlag(FLAG_FIN, fin);
    }
    
    /**
     * Read-modify-write of the whole flags byte so the other flags keep their values, e.g. flags
     * 0x02 (SYN) with ACK set become 0x12.
     */
    private void setFlag(int flag, boolean set) {
        int flags = getFlags();
        if (set) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
        setFlags(flags);
    }
    
    public int getWindowSize() {
        return header.getShort(14) & 0xFFFF;
    }
    
    public void setWindowSize(int windowSize) {
        if (windowSize < 0 || windowSize > 65535) {
            throw new IllegalArgumentException("Window size must be between 0 and 65535");
        }
        header.putShort(14, (short) windowSize);
    }
    
    public int getChecksum() {
        return header.getShort(16) & 0xFFFF;
    }
    
    public void setChecksum(int checksum) {
        // No range check here: the value is truncated to 16 bits, and this class stores whatever
        // checksum the caller computed.
        header.putShort(16, (short) checksum);
    }
    
    public int getUrgentPointer() {
        return header.getShort(18) & 0xFFFF;
    }
    
    public void setUrgentPointer(int urgentPointer) {
        if (urgentPointer < 0 || urgentPointer > 65535) {
            throw new IllegalArgumentException("Urgent pointer must be between 0 and 65535");
        }
        header.putShort(18, (short) urgentPointer);
    }
    
    public List<TCPOptionTLV> getOptions() {
        // Returns a copy, so adding to or removing from the result leaves the packet unchanged;
        // use addOption and removeOption to modify it.
        return new ArrayList<>(options);
    }
    
    public void addOption(TCPOptionTLV option) {
        options.add(option);
    }
    
    public void removeOption(TCPOptionTLV option) {
        options.remove(option);
    }
    
    /**
     * Linear scan that returns the first option of the given type, or null; if two options share a
     * type, the later one is never returned.
     */
    public TCPOptionTLV findOptionByType(int type) {
        for (TCPOptionTLV option : options) {
            if (option.getType() == type) {
                return option;
            }
        }
        return null;
    }
    
    public void addMssOption(int mss) {
        addOption(new TCPMssOption(mss));
    }
    
    public int getMssValue() {
        // Returns 0 when no MSS option is present, which is indistinguishable from an explicit MSS
        // of 0.
        TCPMssOption mssOption = (TCPMssOption) findOptionByType(TCPMssOption.MAXIMUM_SEGMENT_SIZE);
        return mssOption != null ? mssOption.getMssValue() : 0;
    }
    
    public void addWindowScaleOption(int scaleFactor) {
        addOption(new TCPWindowScaleOption(scaleFactor));
    }
    
    public int getWindowScaleValue() {
        TCPWindowScaleOption scaleOption = (TCPWindowScaleOption) findOptionByType(TCPWindowScaleOption.WINDOW_SCALE);
        return scaleOption != null ? scaleOption.getScaleFactor() : 0;
    }
    
    public void addSackPermittedOption() {
        addOption(new TCPSackPermittedOption());
    }
    
    public void addTimestampOption(int tsValue, int tsEchoReply) {
        addOption(new TCPTimestampOption(tsValue, tsEchoReply));
    }
    
    public long getTimestampValue() {
        TCPTimestampOption tsOption = (TCPTimestampOption) findOptionByType(TCPTimestampOption.TIMESTAMP);
        return tsOption != null ? tsOption.getTimestampValue() : 0;
    }
    
    public long getTimestampEchoReply() {
        TCPTimestampOption tsOption = (TCPTimestampOption) findOptionByType(TCPTimestampOption.TIMESTAMP);
        return tsOption != null ? tsOption.getTimestampEchoReply() : 0;
    }
    
    @Override
    public long getTotalLength() {
        // Counts the options rounded up to a multiple of 4, which includes the NOP padding added in
        // writeToChannel.
        int headerLength = TCP_HEADER_MIN_LENGTH + (calculateOptionsLength() + 3) / 4 * 4;
        // A null payload counts as zero bytes.
        return headerLength + (getData() != null ? getData().limit() : 0);
    }
    
    public int getPayloadLength() {
        return getData() != null ? getData().limit() : 0;
    }
    
    @Override
    public void writeToChannel(WritableByteChannel out) throws IOException {
        // The data offset must reflect the padded options before the header is written, e.g. 7
        // option bytes give 5 + (7+3)/4 = 7 words. Options totalling more than 40 bytes push this
        // past 15, and setDataOffset throws.
        setDataOffset(5 + (calculateOptionsLength() + 3) / 4);
        // Position and limit are reset so that all 20 header bytes are written, whatever a
        // previous read left behind.
        header.position(0);
        header.limit(TCP_HEADER_MIN_LENGTH);
        out.write(header);
        
        for (TCPOptionTLV option : options) {
            TCPOptionTLV.writeTCPOptionTLVToChannel(out, option);
        }
        
        // Pad options to a 4-byte boundary with NOP bytes
        int optionsLength = calculateOptionsLength();
        // Uses the same rounding as the data offset: 7 option bytes need (4 - 3) % 4 = 1 NOP byte,
        // and 8 bytes need none.
        int paddingBytes = (4 - (optionsLength % 4)) % 4;
        for (int i = 0; i < paddingBytes; i++) {
            ByteBuffer paddingBuffer = ByteBuffer.allocate(1);
            paddingBuffer.put((byte) 0x01);
            paddingBuffer.flip();
            out.write(paddingBuffer);
        }
        
        if (getData() != null && getData().limit() > 0) {
            // Rewinds the payload so it is written from its start up to its limit.
            getData().position(0);
            out.write(getData());
        }
    }
    
    @Override
    public void readFromChannel(ReadableByteChannel in, long length) throws IOException {
        // Reads exactly the fixed 20 bytes. The loop repeats because one channel read may return
        // fewer bytes than requested, and -1 means the stream ended mid-header.
        header.clear();
        header.limit(TCP_HEADER_MIN_LENGTH);
        while (header.hasRemaining()) {
            if (in.read(header) == -1) {
                throw new EOFException();
            }
        }
        // After flip, position is 0 and limit is 20, ready for the absolute getters.
        header.flip();
        
        int headerLength = getDataOffset() * 4;
        int optionsLength = headerLength - TCP_HEADER_MIN_LENGTH;
        
        // Rejects offsets below 5 words, e.g. an offset of 3 gives 12 bytes and an IOException.
        if (headerLength < TCP_HEADER_MIN_LENGTH || headerLength > TCP_HEADER_MIN_LENGTH + TCP_OPTIONS_MAX_LENGTH) {
            throw new IOException("Invalid TCP header length: " + headerLength);
        }
        
        // Options from an earlier read or from addOption are discarded before parsing.
        options.clear();
        if (optionsLength > 0) {
            readOptionsFromChannel(in, optionsLength);
        }
        
        // The caller's length covers header plus payload, e.g. length 60 with a 32-byte header
        // leaves 28 payload bytes.
        long dataLength = length - headerLength;
        if (dataLength > 0) {
            ByteBuffer data = getData();
            // The payload is read into the existing buffer, so a payload larger than its capacity
            // is rejected rather than reallocated.
            if (dataLength > data.capacity()) {
                throw new IOException("Invalid TCP payload length: " + dataLength);
            }
            data.clear();
            data.limit((int) dataLength);
            while (data.hasRemaining()) {
                if (in.read(data) == -1) {
                    throw new EOFException();
                }
            }
            data.flip();
        } else if (getData() != null) {
            getData().limit(0);
        }
    }
    
    /**
     * Parses options one at a time until the declared area is consumed, the reader returns null,
     * or end-of-option-list (kind 0) is reached. Any bytes left in the area are then read and
     * dropped, so the channel is positioned at the payload.
     */
    private void readOptionsFromChannel(ReadableByteChannel in, int optionsLength) throws IOException {
        int bytesRead = 0;
        while (bytesRead < optionsLength) {
            TCPOptionTLV option = TCPOptionTLV.readTCPOptionTLVFromChannel(in);
            if (option == null) {
                break;
            }
            bytesRead += option.getTotalLength();
            options.add(option);
            
            if (option.getType() == 0) {
                break;
            }
        }
        
        // Skip whatever is left of the options area
        int remainingPadding = optionsLength - bytesRead;
        if (remainingPadding > 0) {
            ByteBuffer paddingBuffer = NetworkPacket.bufferAllocator.allocate(remainingPadding);
            paddingBuffer.limit(remainingPadding);
            while (paddingBuffer.hasRemaining()) {
                if (in.read(paddingBuffer) == -1) {
                    throw new EOFException();
                }
            }
        }
    }
    
    /**
     * Sum of the unpadded option lengths; callers round it up to a multiple of 4 themselves.
     */
    private int calculateOptionsLength() {
        int total = 0;
        for (TCPOptionTLV option : options) {
            total += option.getTotalLength();
        }
        return total;
    }
    
    @Override
    public String toString() {
        return String.format("TCPPacket[srcPort=%d, dstPort=%d, seq=%d, ack=%d, flags=%s, window=%d, options=%d, payload=%d bytes]",
                getSrcPort(), getDstPort(), getSeqNumber(), getAckNumber(),
                getFlagsString(), getWindowSize(), options.size(), getPayloadLength());
    }
    
    /**
     * Lists the set flags from FIN upward, separated by spaces, e.g. SYN and ACK give "SYN ACK";
     * the result is empty when no flag is set.
     */
    private String getFlagsString() {
        StringBuilder sb = new StringBuilder();
        if (isFIN()) sb.append("FIN ");
        if (isSYN()) sb.append("SYN ");
        if (isRST()) sb.append("RST ");
        if (isPSH()) sb.append("PSH ");
        if (isACK()) sb.append("ACK ");
        if (isURG()) sb.append("URG ");
        if (isECE()) sb.append("ECE ");
        if (isCWR()) sb.append("CWR ");
        if (isNS()) sb.append("NS ");
        return sb.toString().trim();
    }

	@Override
	protected boolean needEndPosition() {
		return true;
	}
}
