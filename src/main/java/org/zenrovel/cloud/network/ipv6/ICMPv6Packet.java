/*
 * Generic ICMPv6 message held as an 8-byte header buffer (type, code, checksum, 4-byte body) plus
 * an optional data buffer. The isDefault flag decides whether the data buffer is allocated, read
 * and written here; subclasses that pass false serialize their own body after the header.
 * readICMPv6PacketFromChannel reads the header first, picks the class from the type byte and lets
 * that class read the rest. The checksum methods need a parent IPv6 packet for the address part of
 * the pseudo-header.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.io.KNEChannels;

public class ICMPv6Packet extends IPv6Packet.IPv6Payload {
    public static final int ICMPv6_PROTOCOL_NUMBER = 58; // ICMPv6协议号
    public static final int ICMPv6_HEADER_LENGTH = 8; // 头部长度(字节)

    // ICMPv6类型常量
    public static final int TYPE_DESTINATION_UNREACHABLE = 1;
    public static final int TYPE_PACKET_TOO_BIG = 2;
    public static final int TYPE_TIME_EXCEEDED = 3;
    public static final int TYPE_PARAMETER_PROBLEM = 4;

    public static final int TYPE_ECHO_REQUEST = 128;
    public static final int TYPE_ECHO_REPLY = 129;
    public static final int TYPE_POSTCARD = 253;

    /**
     * Accessors use absolute offsets, so the header's position, which the constructor leaves at 4,
     * does not affect reads or writes.
     */
    private ByteBuffer header;

    public void setData(ByteBuffer data) {
        this.data = data;
    }

    private ByteBuffer data;

    public ByteBuffer getHeader() {
        return header;
    }


    /**
     * When false, data stays null unless set, and writeToChannel emits the header only.
     */
    private boolean isDefault;

    /**
     * Wraps a header that has already been read from the channel; for default packets, data is
     * allocated later in readFromChannel.
     */
    protected ICMPv6Packet(ByteBuffer header, boolean isDefault) {
        super(ICMPv6_PROTOCOL_NUMBER);

        this.header = header;
        this.isDefault = isDefault;
    }

    public ICMPv6Packet(int type, int code){
        this(type, code, true);
    }

    /**
     * A default packet gets a 65535-byte data buffer whose limit equals its capacity until
     * flipped, so it must be flipped after filling or getTotalLength reports 65543.
     */
    protected ICMPv6Packet(int type, int code, boolean isDefault) {
        super(ICMPv6_PROTOCOL_NUMBER);

        this.header = NetworkPacket.bufferAllocator.allocate(ICMPv6_HEADER_LENGTH);
        getHeader().put((byte)type);
        getHeader().put((byte)code);
        getHeader().putChar('\0');

        this.isDefault = isDefault;
        if(isDefault){
            data = NetworkPacket.bufferAllocator.allocate(65535);
        }
    }

    @Override
    public long getTotalLength(){
        return data!=null?data.limit()+ ICMPv6_HEADER_LENGTH: ICMPv6_HEADER_LENGTH;
    }

    /**
     * Slices from index 0 write the whole header and the data up to its limit, whatever the buffer
     * positions are.
     */
    @Override
    public void writeToChannel(WritableByteChannel dto) throws IOException {
        dto.write(getHeader().slice(0, ICMPv6_HEADER_LENGTH));
        if(isDefault){
            dto.write(data.slice(0, data.limit()));
        }
    }

    /**
     * length includes the 8 header bytes; e.g. 20 leaves 12 data bytes to read. A negative
     * remainder is rejected before any data buffer is allocated.
     */
    @Override
    public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
        this.getHeader().limit(ICMPv6_HEADER_LENGTH);
        KNEChannels.readFully(din, this.getHeader());
        this.getHeader().flip();

        //读取剩余数据
        long dataLength = length - ICMPv6_HEADER_LENGTH;
        if (dataLength < 0) {
            throw new IOException("Invalid ICMPv6 packet: total length < header length");
        }

        if(isDefault) {
            data = NetworkPacket.bufferAllocator.allocate((int)dataLength);
            KNEChannels.readFully(din, data);
            data.flip();
        }
    }

    @Override
    protected boolean needEndPosition(){
        return true;
    }

    // Getter和Setter方法
    public int getType() {
        // Masking turns the signed byte into 0..255; e.g. 0x80 reads as 128.
        return getHeader().get(0) & 0xFF; // 无符号字节
    }

    public void setType(int type) {
        getHeader().put(0, (byte)type);
    }

    public int getCode() {
        return getHeader().get(1) & 0xFF;
    }

    public void setCode(int code) {
        getHeader().put(1, (byte)code);
    }

    public int getChecksum() {
        return getHeader().getChar(2);
    }

    public void setChecksum(int checksum) {
        getHeader().putChar(2, (char)checksum);
    }

    public int getMessageBody() {
        return getHeader().getInt(4);
    }

    public void setMessageBody(int messageBody) {
        getHeader().putInt(4, messageBody);
    }

    public int getDataLength() {
        return data != null ? data.limit() : 0;
    }

    public ByteBuffer getData() {
        return data;
    }

    /**
     * The checksum field is zeroed for the sum and restored in finally, so this method leaves the
     * packet unchanged; updateChecksum is what stores the result.
     */
    public int calculateChecksum() {
        // ICMPv6校验和计算需要伪头部(IPv6头部的一部分)
        if (getParent() == null) {
            throw new IllegalStateException("Parent IPv6 packet required for checksum calculation");
        }

        int originalChecksum = getChecksum();
        try {
            setChecksum(0); // 校验和字段置零

            long sum = 0;

            // 1. 计算伪头部的校验和(简化版)
            sum += getParent().calculateAddressChecksum();
            // Pseudo-header part: the parent's address sum, the length and protocol number 58.
            int totalLength = (int)getTotalLength();
            sum += ((totalLength >>> 16) + totalLength);
            sum += ICMPv6_PROTOCOL_NUMBER;

            // 2. 计算ICMPv6头部和数据的校验和
            ByteBuffer headerCopy = getHeader().duplicate();
            headerCopy.position(0).limit(ICMPv6_HEADER_LENGTH);
            while (headerCopy.remaining() >= 2) {
                sum += headerCopy.getChar();
            }

            // 处理奇数长度数据
            if (data != null && data.limit() > 0) {
                ByteBuffer dataCopy = data.duplicate();
                dataCopy.position(0);
                while (dataCopy.remaining() >= 2) {
                    sum += dataCopy.getChar();
                }

                if (dataCopy.remaining() == 1) {
                    sum += (dataCopy.get() & 0xFF) << 8;
                }
            }

            // 加上进位
            while ((sum >> 16) != 0) {
                sum = (sum & 0xFFFF) + (sum >> 16);
            }

            // 取反
            int checksum = (int)(~sum & 0xFFFF);
            // A zero result is sent as 0xFFFF, the other encoding of zero in one's complement.
            checksum = checksum == 0 ? 0xFFFF : checksum;

            return checksum;
        } finally {
            setChecksum(originalChecksum); // 恢复原始校验和字段
        }
    }

    public void updateChecksum() {
        setChecksum(calculateChecksum());
    }

    public boolean verifyChecksum() {
        int storedChecksum = getChecksum();
        // A stored zero is accepted without computing a checksum, so packets carrying no checksum
        // pass.
        if (storedChecksum == 0) {
            return true; // 校验和为0通常表示不需要验证
        }
        return storedChecksum == calculateChecksum();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ICMPv6 Type:").append(getType())
                .append(" Code:").append(getCode())
                .append(" [Total:").append(getTotalLength())
                .append(", Data:").append(getDataLength()).append("]");

        if (data != null && data.limit() > 0) {
            // Shows at most the first 10 data bytes; the absolute get leaves the data position
            // unchanged.
            byte[] b = new byte[Math.min(data.limit(), 10)];
            data.get(0, b);
            sb.append(" ").append(Arrays.toString(b));
        }

        return sb.toString();
    }

    // 示例用法
    public static void main(String[] args) {
        // 创建Echo请求(Ping)
        ICMPv6Packet icmpv6 = new ICMPv6Packet(TYPE_ECHO_REQUEST, 0);
        // Demo: the data buffer is replaced by a flipped 4-byte one, and a parent IPv6Packet is
        // set because calculateChecksum requires one.
        icmpv6.setMessageBody(0x12345678);

        // 添加一些数据
        ByteBuffer testData = NetworkPacket.bufferAllocator.allocate(4);
        testData.put("test".getBytes());
        testData.flip();
        icmpv6.data = testData;

        // 创建父IPv6包(用于校验和计算)
        IPv6Packet ipv6 = new IPv6Packet();
        icmpv6.setParent(ipv6);

        // 计算校验和
        System.out.println("Original checksum: " + icmpv6.calculateChecksum());

        // 故意破坏校验和
        icmpv6.setChecksum(0x0001);
        System.out.println("Checksum verification (should be false): " + icmpv6.verifyChecksum());

        // 更新并验证校验和
        icmpv6.updateChecksum();
        System.out.println("Checksum verification (should be true): " + icmpv6.verifyChecksum());

        System.out.println(icmpv6);
    }

    /**
     * payloadlength counts the 8 header bytes read here. The header buffer is handed to the chosen
     * class, which reads the remainder in its readFromChannel.
     */
    public static ICMPv6Packet readICMPv6PacketFromChannel(ReadableByteChannel din, int payloadlength) throws EOFException, IOException {
        ByteBuffer bb = NetworkPacket.bufferAllocator.allocate(8);
        bb.position(0);
        bb.limit(8);
        KNEChannels.readFully(din, bb);
        int type = bb.get(0)&0xFF;

        // Types 253 and 3 get their own classes; every other type becomes a generic packet with a
        // data buffer.
        switch (type){
            case TYPE_POSTCARD:
                ICMPv6PostcardPacket postcards = new ICMPv6PostcardPacket(bb);
                postcards.readFromChannel(din, payloadlength);

                return postcards;
            case TYPE_TIME_EXCEEDED:
                ICMPv6TimeExceededPacket timeExceed = new ICMPv6TimeExceededPacket(bb);
                timeExceed.readFromChannel(din, payloadlength);

                return timeExceed;
            default:
                ICMPv6Packet icmp = new ICMPv6Packet(bb, true);
                icmp.readFromChannel(din, payloadlength);

                return icmp;
        }
    }
}
