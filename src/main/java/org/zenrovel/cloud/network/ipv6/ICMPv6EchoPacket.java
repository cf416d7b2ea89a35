/*
 * Echo request and reply messages built on the generic ICMPv6 packet. The identifier and sequence
 * number occupy the four header bytes after the checksum, and the payload sits in the inherited
 * 65535-byte data buffer. Both factories fill that buffer and flip it, so its limit equals the
 * payload length.
 */
package org.zenrovel.cloud.network.ipv6;

import java.nio.ByteBuffer;

public class ICMPv6EchoPacket extends ICMPv6Packet {
    private static final int ECHO_HEADER_LENGTH = 4; // 标识符(2B) + 序列号(2B)

    public ICMPv6EchoPacket(boolean isRequest, int sequenceNumber, int identifier) {
        super(isRequest ? TYPE_ECHO_REQUEST : TYPE_ECHO_REPLY, 0);

        setSequenceNumber(sequenceNumber);
        setIdentifier(identifier);
    }

    public int getIdentifier() {
        return getHeader().getChar(4); // 标识符从报文偏移4开始
    }

    /**
     * Values are cast to char, which keeps only the low 16 bits; e.g. 70000 is stored as 4464. The
     * same holds for the sequence number.
     */
    public void setIdentifier(int identifier) {
        getHeader().putChar(4, (char)identifier);
    }

    public int getSequenceNumber() {
        return getHeader().getChar(6); // 序列号从报文偏移6开始
    }

    public void setSequenceNumber(int sequenceNumber) {
        getHeader().putChar(6, (char)sequenceNumber);
    }

    /**
     * A payload longer than 65535 bytes makes put throw BufferOverflowException; a null or empty
     * payload gives zero data bytes.
     */
    public static ICMPv6EchoPacket createPingRequest(int identifier, int sequenceNumber, byte[] payload){
        ICMPv6EchoPacket packet = new ICMPv6EchoPacket(true, sequenceNumber, identifier);
        if (payload != null && payload.length > 0) {
            packet.getData().put(payload);
        }
        // flip sets the limit to the payload length (0 without one), so getTotalLength counts only
        // the copied bytes.
        packet.getData().flip();

        return packet;
    }

    /**
     * The reply copies the identifier, sequence number and payload. The duplicate set to position
     * 0 reads the request's whole payload up to its limit without moving the request's own
     * position.
     */
    public static ICMPv6EchoPacket createPingReply(ICMPv6EchoPacket request) {
        ICMPv6EchoPacket reply = new ICMPv6EchoPacket(false,
                request.getSequenceNumber(), request.getIdentifier());

        // 复制数据
        if (request.getData() != null && request.getData().limit() > 0) {
            ByteBuffer src = request.getData().duplicate();
            src.position(0);

            reply.getData().put(src);
        }
        reply.getData().flip();

        return reply;
    }

    @Override
    public String toString() {
        String typeStr = getType() == TYPE_ECHO_REQUEST ? "Echo Request" : "Echo Reply";
        return String.format("ICMPv6 %s [ID:%d, Seq:%d, Data:%d bytes]",
                typeStr, getIdentifier(), getSequenceNumber(), getDataLength());
    }
}
