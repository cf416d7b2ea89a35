/*
 * KLALB packet of type TESTN with a 3-byte header and a payload buffer; header bytes 1 and 2 carry
 * the payload length as a char. Writing stamps that length, then writes the header and the
 * payload. Reading reads the header, allocates a buffer of the stated length and fills it from the
 * channel. Kperf's bandwidth phase sends one with a 65535-byte payload.
 */
package org.zenrovel.cloud.network.perf;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.klalb.KLALBPacket;

public class TESTNPacket extends KLALBPacket {
    private static final int HEADER_LENGTH = 3;
    private ByteBuffer dataBuffer;

    @Override
    public long getTotalLength() {
        return HEADER_LENGTH + dataBuffer.limit();
    }

    public TESTNPacket(int limit) {
        super(TESTN, HEADER_LENGTH);
        dataBuffer = NetworkPacket.bufferAllocator.allocate(limit);
    }

    public ByteBuffer getDataBuffer() {
        return dataBuffer;
    }

    @Override
    public void writeToChannel(WritableByteChannel dto) throws IOException {
        // The char cast keeps only the low 16 bits, so payloads over 65535 bytes are sent in full
        // but announce a shorter length.
        klalbHeader.putChar(1, (char) dataBuffer.limit());
        super.writeToChannel(dto);
        dto.write(dataBuffer.slice(0, dataBuffer.limit()));
    }

    @Override
    public void readFromChannel(ReadableByteChannel din) throws IOException {
        super.readFromChannel(din);
        int limit = klalbHeader.getChar(1);
        dataBuffer = NetworkPacket.bufferAllocator.allocate(limit);
        // Keeps reading until the buffer is full; end of stream before then throws EOFException.
        for (; dataBuffer.hasRemaining(); )
            if (din.read(dataBuffer) == -1) throw new EOFException();
        // Flips so that limit equals the length read, which getTotalLength and toString rely on.
        dataBuffer.flip();
    }

    public TESTNPacket(ByteBuffer bb) {
        super(bb, HEADER_LENGTH);
    }

    @Override
    public String toString(){
        return "TESTN["+dataBuffer.limit()+"]";
    }
}
