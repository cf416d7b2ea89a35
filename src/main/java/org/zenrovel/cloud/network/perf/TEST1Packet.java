/*
 * Header-only KLALB packet of type TEST1 whose total length is always 1 byte; Kperf's packet-rate
 * phase sends it repeatedly.
 */
package org.zenrovel.cloud.network.perf;

import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.klalb.KLALBPacket;

public class TEST1Packet extends KLALBPacket {
    private static final int HEADER_LENGTH = 1;

    @Override
    public long getTotalLength() {
        return HEADER_LENGTH;
    }

    public TEST1Packet() {
        super(TEST1, HEADER_LENGTH);

    }



    public TEST1Packet(ByteBuffer bb) {
        super(bb,HEADER_LENGTH);
    }

    @Override
    public String toString(){
        return "TEST1";
    }
}
