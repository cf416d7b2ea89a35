/*
 * ICMPv6 message whose body is a list of fixed-size PostcardEntry records rather than a data
 * buffer. It is built with isDefault false, so the parent class handles only the 8-byte header,
 * and this class writes and reads the entries after it.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class ICMPv6PostcardPacket extends ICMPv6Packet {
    private List<PostcardEntry> postcards = new ArrayList<>();

    protected ICMPv6PostcardPacket(ByteBuffer header) {
        super(header, false);
    }

    public  ICMPv6PostcardPacket(int code) {
        super(TYPE_POSTCARD, code, false);
    }

    public ICMPv6PostcardPacket(){
        this(0);
    }

    public List<PostcardEntry> getPostcards() {
        return postcards;
    }

    @Override
    public long getTotalLength() {
        // The length is computed from the entry count, not from bytes held in a buffer.
        return ICMPv6_HEADER_LENGTH+postcards.size()*PostcardEntry.POSTCARD_ENTRY_SIZE;
    }

    @Override
    public void writeToChannel(WritableByteChannel dto) throws IOException {
        super.writeToChannel(dto);
        for(PostcardEntry postcard:postcards){
            postcard.writeToChannel(dto);
        }
    }

    @Override
    public String toString() {
        return "ICMPv6PostcardPacket [postcards=" + postcards + ", getTotalLength()=" + getTotalLength() + "]";
    }

    @Override
    public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
        super.readFromChannel(din, length);

        // Clearing first stops a reread packet from appending to its old entries. The count rounds
        // down, so trailing bytes shorter than one entry are not read here, and a length of 8
        // yields no entries.
        postcards.clear();
        int count = (int)((length-ICMPv6_HEADER_LENGTH)/PostcardEntry.POSTCARD_ENTRY_SIZE);
        for(int i = 0; i<count; i++){
            PostcardEntry pe = new PostcardEntry();
            pe.readFromChannel(din);

            postcards.add(pe);
        }
    }
}
