/*
 * ICMPv6 Time Exceeded message whose data carries the leading bytes of the packet that triggered
 * it. It uses the parent's data buffer, and new messages set the 4-byte body after the checksum,
 * the unused field, to zero.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.io.KNEChannels;

public class ICMPv6TimeExceededPacket extends ICMPv6Packet {
    // Time Exceeded的代码值
    public static final int CODE_HOP_LIMIT_EXCEEDED = 0; // 跳数超限
    public static final int CODE_FRAGMENT_REASSEMBLY_EXCEEDED = 1; // 分片重组超时

    public ICMPv6TimeExceededPacket(int code) {
        super(TYPE_TIME_EXCEEDED, code);
        setUnused(0); // 必须为0
    }

    /**
     * Used when parsing; the header is kept as read, including whatever the unused field holds.
     */
    public ICMPv6TimeExceededPacket(ByteBuffer bb) {
        super(bb, true);
    }

    // 获取未使用字段(应始终为0)
    public int getUnused() {
        return getHeader().getInt(4);
    }

    // 设置未使用字段
    public void setUnused(int unused) {
        getHeader().putInt(4, unused);
    }

    // 静态工厂方法 - 创建跳数超限报文
    public static ICMPv6TimeExceededPacket createHopLimitExceeded(IPv6Packet originalPacket) {
        ICMPv6TimeExceededPacket packet = new ICMPv6TimeExceededPacket(CODE_HOP_LIMIT_EXCEEDED);
        if(originalPacket==null){
            throw new NullPointerException("originalPacket is null!");
        }

        // The original packet is serialized through a channel into a 64 KiB buffer and then cut to
        // at most 1280 bytes: a 1500-byte packet keeps 1280, and a 200-byte one keeps all 200.
        ByteBuffer buffer = NetworkPacket.bufferAllocator.allocate(65536);
        buffer.clear();
        try {
            originalPacket.writeToChannel(KNEChannels.newWritableChannel(buffer));
        } catch (IOException e) {
            e.printStackTrace();
        }

        buffer.flip();
        buffer.limit(Math.min(1280, buffer.limit()));

        // clear resets the 65535-byte data buffer so the copy starts at index 0; flip then sets
        // its limit to the copied length.
        packet.getData().clear();
        packet.getData().put(buffer);
        packet.getData().flip();

        return packet;
    }

    @Override
    public String toString() {
        // Any code other than 0 is labelled as fragment reassembly.
        String codeStr = getCode() == CODE_HOP_LIMIT_EXCEEDED ?
                "Hop Limit Exceeded" : "Fragment Reassembly Time Exceeded";

        return String.format("ICMPv6 Time Exceeded [%s, OriginalPrefix:%d bytes]",
                codeStr, getDataLength());
    }
}
