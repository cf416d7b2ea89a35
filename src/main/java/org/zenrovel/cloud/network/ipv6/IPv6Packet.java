/*
 * Models an IPv6 packet as a 40-byte fixed header held in a ByteBuffer, an ordered list of
 * extension headers and one payload, and moves it to and from byte channels. Reading fills the
 * fixed header, then follows the Next Header chain from byte 6. It builds hop-by-hop, destination,
 * routing (plain or segment routing), fragment and AH headers, subtracting each one's length from
 * the payload length, until a UDP, ICMPv6, experimental or opaque payload ends the chain. Writing
 * runs the other way: it recomputes every Next Header field so each header names the one after it,
 * sets the payload length from the parts, then writes the fixed header, the extension headers and
 * the payload in that order. Field accessors read and write the header buffer in place at fixed
 * offsets, so a getter always sees the last setter or the last read.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.EOFException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.klalb.KLALBPacket;
import org.zenrovel.cloud.network.kltp.KLTPPacket;
import org.zenrovel.cloud.network.srv6.IPv6SegmentRoutingTLV;
import org.zenrovel.cloud.network.srv6.SEQSSegmentRoutingTLV;
import org.zenrovel.cloud.network.tcp.UDPPacket;
import org.zenrovel.io.KNEChannels;

/**
 * Holds the decoded form of one packet. hopByHopHeader and routingHeader point at entries that
 * readFromChannel also puts in headers; their setters touch only the shortcut, so callers that
 * edit either side must keep the two in step.
 */
public class IPv6Packet extends NetworkPacket {
    /**
     * When true, readFromChannel and writeToChannel print a length summary through debug(); with
     * false those branches never run.
     */
    private static final boolean debug = false;

    public static final int HOP_BY_HOP_OPTIONS = 0; // IPv6 Hop-by-Hop Options
    public static final int ICMPv4 = 1; // Internet Control Message Protocol for IPv4 (ICMP)
    public static final int IGMP = 2; // Internet Group Management Protocol (IGMP)
    public static final int IPv4 = 4; // IPv4 encapsulation
    public static final int TCP = 6; // Transmission Control Protocol (TCP)
    public static final int EGP = 8; // Exterior Gateway Protocol (EGP)
    public static final int IGP = 9; // Interior Gateway Protocol (IGP)
    public static final int UDP = 17; // User Datagram Protocol (UDP)
    public static final int IPv6 = 41; // IPv6 encapsulation
    public static final int ROUTING = 43; // Routing Header for IPv6
    public static final int FRAGMENT = 44; // Fragment Header for IPv6
    public static final int RSVP = 46; // Reservation Protocol (RSVP)
    public static final int GRE = 47; // Generic Routing Encapsulation
    public static final int ESP = 50; // Encapsulating Security Payload (ESP)
    public static final int AH = 51; // Authentication Header (AH)
    public static final int ICMPv6 = 58; // ICMP for IPv6
    public static final int NO_NEXT_HEADER = 59; // No Next Header for IPv6
    public static final int DESTINATION_OPTIONS = 60; // Destination Options for IPv6
    public static final int MOBILITY = 135; // Mobility Header
    public static final int SHIM6 = 140; // Shim6 Protocol
    public static final int EXPERIMENTAL_1 = 253; // Reserved for use in experimental and testing
    public static final int EXPERIMENTAL_2 = 254; // Reserved for use in experimental and testing
    public static final int RESERVED = 255; // Reserved

    public static final int OSPF = 89; // OSPF
    public static final int SCTP = 132; // Stream Control Transmission Protocol

    public static final int MPLS_IN_IP = 137; // MPLS in IP
    public static final int MANET = 138;
    /**
     * Same value as HOP_BY_HOP_OPTIONS; readFromChannel uses this name as its hop-by-hop case
     * label, since a switch can't have both.
     */
    public static final int IPv6_OPTIONS = 0;
    public static final int HIP = 139;

    public static final int WARP = 142;

    /**
     * Maps a Next Header number to a readable label. Numbers with no case come back with the
     * number in brackets, e.g. 3 gives "Unknown (3)". IPv6_OPTIONS has no case of its own because
     * it shares value 0 with HOP_BY_HOP_OPTIONS.
     */
    public static String getName(int nextHeader) {
        switch (nextHeader) {
            case HOP_BY_HOP_OPTIONS:
                return "Hop-by-Hop Options";
            case ICMPv4:
                return "ICMPv4";
            case IGMP:
                return "IGMP";
            case IPv4:
                return "IPv4";
            case TCP:
                return "TCP";
            case EGP:
                return "EGP";
            case IGP:
                return "IGP";
            case UDP:
                return "UDP";
            case IPv6:
                return "IPv6";
            case ROUTING:
                return "Routing Header";
            case FRAGMENT:
                return "Fragment Header";
            case RSVP:
                return "RSVP";
            case GRE:
                return "GRE";
            case ESP:
                return "Encapsulating Security Payload";
            case AH:
                return "Authentication Header";
            case ICMPv6:
                return "ICMPv6";
            case NO_NEXT_HEADER:
                return "No Next Header";
            case DESTINATION_OPTIONS:
                return "Destination Options";
            case MOBILITY:
                return "Mobility Header";
            case SHIM6:
                return "Shim6 Protocol";
            case EXPERIMENTAL_1:
                return "Experimental #1";
            case EXPERIMENTAL_2:
                return "Experimental #2";
            case RESERVED:
                return "Reserved";
            case OSPF:
                return "OSPF";
            case SCTP:
                return "SCTP";
            case MPLS_IN_IP:
                return "MPLS in IP";
            case MANET:
                return "MANET Protocols";
            case HIP:
                return "Host Identity Protocol";
            case WARP:
                return "WARP";

            default:
                return "Unknown (" + nextHeader + ")";
        }
    }

    /**
     * True for the numbers treated here as chainable extension headers; AH is not in this set even
     * though readFromChannel parses it as one.
     */
    public static boolean isExtensionHeader(int nextHeader) {
        return nextHeader == HOP_BY_HOP_OPTIONS || nextHeader == ROUTING || nextHeader == FRAGMENT
                || nextHeader == DESTINATION_OPTIONS || nextHeader == MOBILITY || nextHeader == HIP || nextHeader == SHIM6;

    }

    public static boolean isTransportProtocol(int nextHeader) {
        return nextHeader == TCP || nextHeader == UDP || nextHeader == SCTP;
    }

    public static boolean isNetworkProtocol(int nextHeader) {
        return nextHeader == IPv4 || nextHeader == IPv6 || nextHeader == ICMPv4 || nextHeader == ICMPv6;
    }

    /**
     * A flag kept beside the header rather than in any header byte; only its setter changes it.
     */
    private boolean TTLdecreased = false;
    /**
     * The 40-byte fixed header. All field accessors use absolute offsets into it, so its position
     * and limit matter only when reading from or writing to a channel.
     */
    private ByteBuffer IPv6header;
    private IPv6Packet.IPv6HopByHopHeader hopByHopHeader;
    private IPv6Packet.IPv6RoutingHeader routingHeader;

    public boolean isTTLdecreased() {
        return TTLdecreased;
    }

    public void setTTLdecreased(boolean tTLdecreased) {
        TTLdecreased = tTLdecreased;
    }

    /**
     * Extension headers in wire order. writeToChannel derives every Next Header value from this
     * order, so headers must be inserted in the order they are to be sent.
     */
    private List<IPv6ExtHeader> headers = new ArrayList<>();
    /**
     * Must be set before getTotalLength, toString or writeToChannel, since all three call its
     * methods.
     */
    private IPv6Payload payload;

    public IPv6Payload getPayload() {
        return payload;
    }

    public void setPayload(IPv6Payload payload) {
        this.payload = payload;
    }

    /**
     * Only the fixed header is allocated; headers start empty and payload stays null until it is
     * read or set.
     */
    public IPv6Packet() {
        IPv6header = bufferAllocator.allocate(IPv6_HEADER_LENGTH);
    }

    /**
     * Returns the top four bits of a first header byte; a first byte of 0x60 gives 6.
     */
    public static int getIPVersion(byte b) {
        return b >>> 4;
    }

    public int getVersion() {
        return IPv6header.get(0) >>> 4;
    }

    public void setVersion(int version) {
        // Keeps the low nibble of byte 0, which holds the top of the traffic class, and replaces
        // only the high nibble; setVersion(6) on a byte 0x0A gives 0x6A.
        int f = (IPv6header.get(0) & 0x0f) | (0xf0 & (version << 4));
        IPv6header.put(0, (byte) (f & 0xff));
    }

    public int getTrafficClass() {
        // The traffic class spans the low nibble of byte 0 and the high nibble of byte 1, so it is
        // masked out of the first 16 bits and shifted down. For first bytes 0x6B80 the mask gives
        // 0x0B80 and the shift gives 0xB8, which is 184. The mask also drops the sign bits from
        // the short.
        short firstTwoBytes = IPv6header.getShort(0);
        return (firstTwoBytes & 0x0FF0) >>> 4;
    }

    public void setTrafficClass(int trafficClass) {
        short firstTwoBytes = IPv6header.getShort(0);
        // 0xF00F keeps the version and the top nibble of the flow label. Setting 0xB8 on 0x6000
        // gives 0x6B80.
        short cleared = (short) (firstTwoBytes & 0xF00F);

        short newValue = (short) (cleared | ((trafficClass & 0xFF) << 4));
        IPv6header.putShort(0, newValue);
    }

    /**
     * The ECN field is the low two bits of the traffic class, which sit at mask 0x30 of byte 1;
     * any non-zero codepoint counts as ECN-capable.
     */
    public boolean isEnableECN() {
        if ((IPv6header.get(1) & 0x30) != 0) {
            return true;
        }
        return false;
    }

    public void enableECN() {
        // Clears bit 0x10 and sets bit 0x20, so the ECN field reads binary 10 afterwards whatever
        // it held before. For example, byte 1 of 0x00 becomes 0x20, and 0x30 also becomes 0x20.
        IPv6header.put(1, (byte) ((IPv6header.get(1) & 0xef) | 0x20));
    }

    public void markCE() {
        // Sets both ECN bits (binary 11) only when the packet already carries a non-zero ECN
        // codepoint; a packet with 00 is left as it is.
        byte g = IPv6header.get(1);
        if ((g & 0x30) != 0) {
            IPv6header.put(1, (byte) (g | 0x30));
        }
    }

    public boolean isCE() {
        // Shifts byte 1 right by four and keeps two bits, so only the codepoint 11 counts as CE.
        if (((IPv6header.get(1) >>> 4) & 0x3) == 3) {
            return true;
        }
        return false;
    }

    public int getFlowLabel() {
        // The flow label is the low 20 bits of the first 32-bit word; a word of 0x6B812345 gives
        // 0x12345.
        int firstWord = IPv6header.getInt(0);
        return firstWord & 0x000FFFFF;
    }

    public void setFlowLabel(int flowLabel) {
        int firstWord = IPv6header.getInt(0);

        // Keeps version and traffic class, the top 12 bits. flowLabel is cut to 20 bits, so
        // passing 0x123456 stores 0x23456.
        int cleared = firstWord & 0xFFF00000;

        int newWord = cleared | (flowLabel & 0x000FFFFF);
        IPv6header.putInt(0, newWord);
    }

    public int getPayloadLength() {
        // Masks the signed short into the range 0..65535.
        return IPv6header.getShort(4) & 0xFFFF;
    }

    public void setPayloadLength(int payloadLength) {
        // The cast keeps only the low 16 bits, so 65536 would be stored as 0.
        IPv6header.putShort(4, (short) payloadLength);
    }

    public int getNextHeader() {
        return IPv6header.get(6) & 0xFF;
    }

    public void setNextHeader(int nextHeader) {
        // Only the low 8 bits are stored. writeToChannel overwrites this field from headers and
        // payload, so a value set here lasts only until the next write.
        IPv6header.put(6, (byte) nextHeader);
    }

    public int getHopLimit() {
        // Masked to 0..255.
        return IPv6header.get(7) & 0xFF;
    }

    public void setHopLimit(int hopLimit) {
        IPv6header.put(7, (byte) hopLimit);
    }

    /**
     * Copies array-length bytes from offset 8. A 16-byte array gets exactly the source address; a
     * longer array reads on into the destination field.
     */
    public void getRawSourceAddressArray(byte[] sourceAddress) {
        IPv6header.get(8, sourceAddress, 0, sourceAddress.length);
    }

    public void setRawSourceAddressArray(byte[] sourceAddress) {
        IPv6header.put(8, sourceAddress, 0, sourceAddress.length);
    }

    /**
     * The destination starts at offset 24, and its 16 bytes run to 40, the end of the fixed
     * header.
     */
    public void getRawDestinationAddressArray(byte[] destinationAddress) {
        IPv6header.get(24, destinationAddress, 0, destinationAddress.length);
    }

    public void setRawDestinationAddressArray(byte[] destinationAddress) {
        IPv6header.put(24, destinationAddress, 0, destinationAddress.length);
    }

    /**
     * Builds an IPv6Address from the 16 bytes at offset 8 through IPv6Address.valueOf.
     */
    public IPv6Address getSourceAddress() {
        return IPv6Address.valueOf(SOURCE_ADDRESS_OFFSET, IPv6header);
    }

    public void setSourceAddress(IPv6Address sourceAddress) {
        sourceAddress.writeTo(SOURCE_ADDRESS_OFFSET, IPv6header);
    }

    public IPv6Address getDestinationAddress() {
        return IPv6Address.valueOf(DESTINATION_ADDRESS_OFFSET, IPv6header);
    }

    public void setDestinationAddress(IPv6Address destinationAddress) {
        destinationAddress.writeTo(DESTINATION_ADDRESS_OFFSET, IPv6header);
    }

    /**
     * Copies the 16 source bytes into a new array and wraps them as an Inet6Address with no host
     * name and a scope id of -1, which leaves the scope unset. The null return covers only the
     * UnknownHostException that getByAddress declares.
     */
    public Inet6Address getSourceAddress2() {
        byte[] b = new byte[IPV6_ADDRESS_LENGTH];
        IPv6header.get(SOURCE_ADDRESS_OFFSET, b, 0, b.length);
        try {
            return Inet6Address.getByAddress(null, b, -1);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public void setSourceAddress2(Inet6Address sourceAddress) {
        // getAddress on an Inet6Address gives 16 bytes, which fill offsets 8 to 23 exactly.
        byte[] b = sourceAddress.getAddress();
        IPv6header.put(SOURCE_ADDRESS_OFFSET, b, 0, b.length);

    }

    public Inet6Address getDestinationAddress2() {
        byte[] b = new byte[IPV6_ADDRESS_LENGTH];
        IPv6header.get(DESTINATION_ADDRESS_OFFSET, b, 0, b.length);
        try {
            return Inet6Address.getByAddress(null, b, -1);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public void setDestinationAddress2(Inet6Address destinationAddress) {
        byte[] b = destinationAddress.getAddress();
        IPv6header.put(DESTINATION_ADDRESS_OFFSET, b, 0, b.length);
    }

    /**
     * Keys a flow by source, destination and flow label. Each call builds new address objects from
     * the current header bytes.
     */
    public FlowSession getFlowSession() {
        return new FlowSession(getSourceAddress2(), getDestinationAddress2(), getFlowLabel());
    }

    /**
     * IPv6 Payload Length counts everything after the 40-byte header: the total length of each
     * extension header plus the payload's. A zero or negative header length stops the sum with
     * IllegalArgumentException. A 24-byte hop-by-hop header and a 108-byte UDP payload give 132.
     */
    private int calcPayloadLength() {
        int lth = 0;
        for (int i = 0; i < headers.size(); i++) {
            int extHeaderLength = (int) headers.get(i).getTotalLength();
            if (extHeaderLength <= 0) {
                throw new IllegalArgumentException("extHeaderLength:" + extHeaderLength + "<0");
            }
            lth += extHeaderLength;
        }
        lth += payload.getTotalLength();
        return lth;
    }

    @Override
    public long getTotalLength() {
        // Adds the fixed header to the payload length; the 132 example above gives 172.
        return calcPayloadLength() + IPv6_HEADER_LENGTH;
    }

    @Override
    public void writeToChannel(WritableByteChannel dto) throws IOException {
        // The fixed header's Next Header names whatever comes straight after it: the first
        // extension header if there is one, otherwise the payload's protocol number.
        if (headers.size() == 0) {
            setNextHeader(payload.getProtocolNumber());
        } else {
            setNextHeader(headers.get(0).getProtocolNumber());
        }
        // Recomputed on every write, so headers or payload changed since the last read are
        // counted. A sum above 65535 wraps in the 16-bit field.
        this.setPayloadLength(calcPayloadLength());

        // slice(0, limit) writes the header bytes without moving the header buffer's own position,
        // so later writes send the same bytes again.
        dto.write(IPv6header.slice(0, IPv6header.limit()));
        for (int i = 0; i < headers.size(); i++) {
            IPv6ExtHeader exth = headers.get(i);
            // Chains each extension header to the next one's protocol number and the last one to
            // the payload. For [hop-by-hop, routing] over UDP, the fixed header gets 0, hop-by-hop
            // gets 43 and routing gets 17.
            if (i + 1 < headers.size()) {
                exth.setNextHeader(headers.get(i + 1).getProtocolNumber());
            } else {
                exth.setNextHeader(payload.getProtocolNumber());
            }
            exth.writeToChannel(dto);
        }
        // The payload goes last, after every extension header has been written.
        payload.writeToChannel(dto);

        if (debug) {
            debug("writeToChannel");
        }

    }

    @Override
    public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
        // Reads exactly 40 bytes. Limit and position are reset first so that a buffer used before
        // is refilled from the start, and the loop repeats until the buffer is full, turning end
        // of stream into EOFException.
        IPv6header.limit(IPv6_HEADER_LENGTH);
        IPv6header.position(0);
        for (;;) {
            if (IPv6header.hasRemaining() == false)
                break;
            int sz = din.read(IPv6header);
            if (sz == -1) {
                throw new EOFException();
            }
        }

        // payloadlength tracks what is left of the declared payload after each extension header,
        // and the final payload reader gets what remains. Extension headers are read at their own
        // encoded size, not bounded by this value.
        int payloadlength = this.getPayloadLength();
        int nextheader = this.getNextHeader();
        // Walks the Next Header chain. Each extension case reads one header, takes its Next Header
        // and loops again; each payload case reads the rest and returns. The loop ends only by
        // return or exception.
        for (;;) {
            // Headers that sum to more than the declared length drive this value negative, and the
            // next pass stops with StreamCorruptedException.
            if (payloadlength < 0) {
                throw new StreamCorruptedException("Invalid payload length: " + payloadlength);
            }
            switch (nextheader) {
                // Here the parent link is set before the UDP read; the ICMPv6 case sets it after
                // reading.
                case IPv6Packet.UDP: {
                    UDPPacket udp = new UDPPacket();
                    udp.setParent(this);
                    udp.readFromChannel(din, payloadlength);
                    payload = udp;
                    if (debug) {
                        debug("readFromChannel");
                    }
                    return;
                }

                case IPv6Packet.ICMPv6: {
                    // The ICMPv6 factory reads and builds the packet itself from the remaining
                    // length.
                    ICMPv6Packet icmp = ICMPv6Packet.readICMPv6PacketFromChannel(din, payloadlength);
                    icmp.setParent(this);
                    payload = icmp;
                    if (debug) {
                        debug("readFromChannel");
                    }
                    return;
                }

                case IPv6_OPTIONS: {
                    // IPv6HopByHopHeader reads its 2 fixed bytes and then its TLVs; the length
                    // argument of 0 is passed along but the shown read path does not use it. The
                    // header is also kept in hopByHopHeader so that getPacketID can find it.
                    IPv6ExtHeader ext = new IPv6HopByHopHeader();
                    ext.readFromChannel(din, 0);
                    nextheader = ext.getNextHeader();
                    // For a hop-by-hop header this is the TLV sum plus 2, which equals (extLength
                    // + 1) * 8 after a successful read.
                    payloadlength -= ext.getTotalLength();
                    headers.add(ext);
                    hopByHopHeader = (IPv6HopByHopHeader) ext;
                }
                    break;
                case IPv6Packet.DESTINATION_OPTIONS: {
                    // The destination header is a generic variable-length header: 8 bytes, then
                    // Hdr Ext Len times 8 more.
                    IPv6ExtHeader ext = new IPv6DestinationHeader();
                    ext.readFromChannel(din, 0);
                    nextheader = ext.getNextHeader();
                    payloadlength -= ext.getTotalLength();
                    headers.add(ext);
                }
                    break;
                case IPv6Packet.ROUTING: {
                    // Only the first 4 bytes (Next Header, Hdr Ext Len, Routing Type, Segments
                    // Left) are read here, to pick the class from byte 2. The same buffer is
                    // handed to the header, and because its position stays at 4, the header's own
                    // read carries on from byte 4 instead of starting over.
                    ByteBuffer bbf = bufferAllocator.allocate(2048);
                    bbf.limit(4);
                    for (;;) {
                        if (bbf.hasRemaining() == false)
                            break;
                        int sz = din.read(bbf);
                        if (sz == -1) {
                            throw new EOFException();
                        }
                    }

                    // Routing type 4 (SRV6_ROUTING_TYPE) becomes a segment routing header with an
                    // 8-byte fixed part; every other type becomes a generic routing header sized
                    // from Hdr Ext Len.
                    int routingType = bbf.get(2) & 0xff;
                    IPv6ExtHeader ext = null;
                    switch (routingType) {
                        case IPv6Packet.SRV6_ROUTING_TYPE: {
                            ext = new IPv6SegmentRoutingHeader(bbf);
                        }
                            break;

                        default: {
                            ext = new IPv6RoutingHeader(-1, bbf);

                        }
                            break;
                    }

                    ext.readFromChannel(din, 0);
                    nextheader = ext.getNextHeader();
                    payloadlength -= ext.getTotalLength();
                    headers.add(ext);
                    // Both routing classes extend IPv6RoutingHeader, so the cast holds in either
                    // branch.
                    routingHeader = (IPv6RoutingHeader) ext;
                }
                    break;
                case IPv6Packet.FRAGMENT: {
                    // The generic read takes 8 bytes, then byte 1 times 8 more. In a Fragment
                    // header byte 1 is a reserved field, normally 0, which keeps the header at 8
                    // bytes.
                    IPv6ExtHeader ext = new IPv6ExtHeader(nextheader);
                    ext.readFromChannel(din, 0);
                    nextheader = ext.getNextHeader();
                    payloadlength -= ext.getTotalLength();
                    headers.add(ext);
                }
                    break;
                case IPv6Packet.AH: {
                    // AH's length byte counts 4-byte words minus 2, not 8-byte units, so its size
                    // is (byte 1 + 2) * 4; byte 1 of 4 gives 24 bytes. Two bytes are read first to
                    // learn the size, and the same buffer is passed on so the fixed-size read
                    // continues at byte 2.
                    ByteBuffer abf = bufferAllocator.allocate(2048);
                    abf.limit(2);
                    KNEChannels.readFully(din, abf);
                    IPv6ExtHeader ext = new IPv6ExtHeader(nextheader, ((abf.get(1) & 0xff) + 2) * 4, abf);
                    ext.readFromChannel(din, 0);
                    nextheader = ext.getNextHeader();
                    payloadlength -= ext.getTotalLength();
                    headers.add(ext);
                }
                    break;

                case IPv6Packet.EXPERIMENTAL_1: {
                    // The KLTP reader gets only the channel, not the remaining payload length, and
                    // no parent is set on the result.
                    IPv6Payload epld = KLTPPacket.readKLTPPacketFromChannel(din);
                    payload = epld;
                    if (debug) {
                        debug("readFromChannel");
                    }
                    return;
                }

                case IPv6Packet.EXPERIMENTAL_2: {
                    // Like the case above: no length is passed and no parent link is set.
                    KLALBPacket kp = KLALBPacket.readKLALBPacketFromChannel(din);
                    payload = kp;
                    if (debug) {
                        debug("readFromChannel");
                    }
                    return;
                }

                // No Next Header and ESP carry no readable extension header: the rest is opaque data.
                case IPv6Packet.NO_NEXT_HEADER:
                case IPv6Packet.ESP:
                default: {
                    // Keeps the Next Header value as the payload's protocol number, so
                    // writeToChannel writes the same number back in front of these opaque bytes.
                    IPv6Payload pld = new IPv6DefaultPayload(nextheader);
                    pld.readFromChannel(din, payloadlength);
                    payload = pld;

                    if (debug) {
                        debug("readFromChannel");
                    }
                    return;
                }

            }
        }

    }

    /**
     * Prints the description, the stored payload length, each extension header's length and the
     * payload length on one line to standard output, e.g. "readFromChannel total:132 24 108".
     */
    private void debug(String description) {

        StringBuilder sb = new StringBuilder();
        sb.append(description);
        sb.append(" total:");
        sb.append(getPayloadLength());
        sb.append(" ");
        for (IPv6ExtHeader iPv6ExtHeader : headers) {
            sb.append(iPv6ExtHeader.getTotalLength());
            sb.append(' ');

        }
        if (payload != null) {
            sb.append(payload.getTotalLength());
        }
        System.out.println(sb);
    }

    @Override
    public String toString() {
        // Includes getTotalLength, so payload must be set before this is called.
        return new StringBuilder().append("IPv6Packet [getVersion()=").append(getVersion()).append(", getTrafficClass()=")
                .append(getTrafficClass()).append(", getFlowLabel()=").append(getFlowLabel())
                .append(", getPayloadLength()=").append(getPayloadLength()).append(", getNextHeader()=")
                .append(getNextHeader()).append(", getHopLimit()=").append(getHopLimit()).append(", getSourceAddress()=")
                .append(getSourceAddress()).append(", getDestinationAddress()=").append(getDestinationAddress())
                .append(", getLength()=").append(getTotalLength()).append(", headers=").append(headers)
                .append(", payload=").append(payload).append("]").toString();
    }

    /**
     * Base for whatever follows the extension headers. The protocol number fixed at construction
     * is what writeToChannel writes into the Next Header field in front of the payload.
     */
    public static abstract class IPv6Payload extends NetworkPacket {

        private IPv6Packet parent;

        private int protocolNumber;

        public IPv6Payload(int protocolNumber) {
            this.protocolNumber = protocolNumber;
        }

        public int getProtocolNumber() {
            return this.protocolNumber;
        }

        /**
         * Payloads answer true here, while extension headers and IPv6Packet answer false.
         */
        @Override
        protected boolean needEndPosition() {
            return true;
        }

        /**
         * Among the shown code, only the UDP and ICMPv6 cases of readFromChannel set this.
         */
        public void setParent(IPv6Packet parent) {
            this.parent = parent;
        }

        public IPv6Packet getParent() {
            return parent;
        }
    }

    /**
     * Carries a payload as raw bytes; the buffer's limit is its length.
     */
    public static class IPv6DefaultPayload extends IPv6Payload {

        /**
         * 65535 is the largest value the 16-bit Payload Length field can hold, and each instance
         * allocates that much.
         */
        private ByteBuffer data = bufferAllocator.allocate(65535);

        public ByteBuffer getData() {
            return data;
        }

        public IPv6DefaultPayload(int protocolNumber) {
            super(protocolNumber);
        }

        @Override
        public long getTotalLength() {
            // The limit marks the end of the payload, so the bytes to send must lie between 0 and
            // the limit.
            return data.limit();
        }

        @Override
        public void writeToChannel(WritableByteChannel dto) throws IOException {
            dto.write(data.slice(0, data.limit()));
        }

        @Override
        public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
            // Rejects a negative length or one larger than the buffer, then reads exactly that
            // many bytes, starting at the buffer's current position, which is 0 for a new
            // instance.
            if (length < 0 || length > data.capacity()) {
                throw new StreamCorruptedException("Invalid payload length: " + length);
            }
            data.limit((int) length);
            for (;;) {
                if (data.hasRemaining() == false)
                    break;
                int sz = din.read(data);
                if (sz == -1) {
                    throw new EOFException();
                }
            }

        }
    }

    /**
     * A generic extension header: byte 0 is Next Header, byte 1 is the length field, and the rest
     * is kept as opaque bytes in data. A bufferLength of -1 means the size comes from Hdr Ext Len
     * in 8-byte units; any other value is a fixed size.
     */
    public static class IPv6ExtHeader extends NetworkPacket {

        @Override
        public String toString() {
            return new StringBuilder().append("IPv6ExtHeader [protocolNumber=").append(protocolNumber)
                    .append(", getNextHeader()=").append(getNextHeader()).append(", getExtLength()=")
                    .append(getExtLength()).append("]").toString();
        }

        /**
         * Holds the header bytes from offset 0; its limit is the header's total length.
         */
        private ByteBuffer data;
        private int protocolNumber;
        /**
         * Either -1 for a variable size or a fixed byte count; this switches both reading and
         * writing between the two modes.
         */
        private int bufferLength;

        public ByteBuffer getData() {
            return data;
        }

        /**
         * Variable-length mode with a fresh 2048-byte buffer.
         */
        public IPv6ExtHeader(int type) {
            this(type, -1);
        }

        protected IPv6ExtHeader(int protocolNumber, int bufferLength) {
            this.protocolNumber = protocolNumber;
            this.bufferLength = bufferLength;
            if (bufferLength == -1) {
                // 2048 is (255 + 1) * 8, the largest size a one-byte Hdr Ext Len can describe, so
                // any variable-length header fits.
                data = bufferAllocator.allocate(2048);
            } else {
                data = bufferAllocator.allocate(bufferLength);
            }
        }

        /**
         * Uses the caller's buffer as is, so bytes already read into it stay in place;
         * readFromChannel relies on this for routing and AH headers.
         */
        protected IPv6ExtHeader(int protocolNumber, int bufferLength, ByteBuffer data) {
            this.protocolNumber = protocolNumber;
            this.bufferLength = bufferLength;
            this.data = data;
        }

        public int getProtocolNumber() {
            return this.protocolNumber;
        }

        public int getNextHeader() {
            return data.get(0) & 0xff;
        }

        public void setNextHeader(int nextHeader) {
            data.put(0, (byte) nextHeader);
        }

        public int getExtLength() {
            return data.get(1) & 0xff;
        }

        protected void setExtLength(int extLength) {
            data.put(1, (byte) extLength);
        }

        @Override
        public long getTotalLength() {
            // After a read, the limit is the full header size.
            return data.limit();
        }

        @Override
        public void writeToChannel(WritableByteChannel dto) throws IOException {
            // In variable mode, Hdr Ext Len is rewritten from the limit as (limit - 8) / 8, so a
            // 24-byte header gets 2. In fixed mode exactly bufferLength bytes are written and byte
            // 1 is left untouched.
            if (bufferLength == -1) {
                int ext = (data.limit() - 8) / 8;
                setExtLength(ext);
                dto.write(data.slice(0, data.limit()));
            } else {
                dto.write(data.slice(0, bufferLength));
            }

        }

        @Override
        public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
            // The first read fills 8 bytes, the smallest extension header, or the whole fixed
            // size. It starts from the buffer's current position, so bytes a caller already read
            // are kept.
            data.limit(bufferLength == -1 ? EXT_HEADER_ALIGNMENT : bufferLength);
            for (;;) {
                if (data.hasRemaining() == false)
                    break;
                int sz = din.read(data);
                if (sz == -1) {
                    throw new EOFException();
                }
            }
            if (bufferLength == -1) {
                // Hdr Ext Len counts 8-byte units beyond the first 8, so extLength 2 sets the
                // limit to 24 and reads 16 more bytes. The capacity check stops sizes the buffer
                // can't hold before any more bytes are read.
                int newLimit = getExtLength() * 8 + data.limit();
                if (newLimit > data.capacity()) {
                    throw new StreamCorruptedException("Extension header too long: " + newLimit);
                }
                data.limit(newLimit);
                for (;;) {
                    if (data.hasRemaining() == false)
                        break;
                    int sz = din.read(data);
                    if (sz == -1) {
                        throw new EOFException();
                    }
                }
            }

        }

        @Override
        protected boolean needEndPosition() {
            return false;
        }
    }

    /**
     * Here bufferLength is 2, so data holds only Next Header and Hdr Ext Len. The options are
     * parsed into tlvs and written from them, so the total length comes from the TLV list, not
     * from data.
     */
    public static class IPv6HopByHopHeader extends IPv6ExtHeader {
        @Override
        public String toString() {
            return new StringBuilder().append("IPv6HopByHopHeader [tlvs=").append(this.tlvs)
                    .append(", getProtocolNumber()=").append(getProtocolNumber()).append(", getNextHeader()=")
                    .append(getNextHeader()).append(", getExtLength()=").append(getExtLength()).append("]").toString();
        }

        private final List<IPv6HopByHopTLV> tlvs = new ArrayList<>();

        public IPv6HopByHopHeader() {
            super(HOP_BY_HOP_OPTIONS, 2);
        }

        public IPv6HopByHopHeader(ByteBuffer data) {
            super(HOP_BY_HOP_OPTIONS, 2, data);
        }

        @Override
        public void writeToChannel(WritableByteChannel dto) throws IOException {
            // TLVs plus the 2 fixed bytes must fill whole 8-byte units, with any padding counted
            // among the TLVs. 22 bytes of TLVs give 24 in all and extLength 2, while 20 bytes
            // fail.
            int exl = calcTLVLength();
            // extLength = (length / 8) - 1 => length = (extLength + 1) * 8
            if ((exl + 2) % 8 != 0) {
                throw new StreamCorruptedException("extLength % 8 !=0");
            } else {
                setExtLength(((exl + 2) / 8) - 1);
            }

            // The base class writes exactly the 2 fixed bytes, carrying the Next Header and the
            // length just set; the TLVs follow them.
            super.writeToChannel(dto);

            for (IPv6HopByHopTLV tlv : tlvs) {
                IPv6HopByHopTLV.writeIPv6HopByHopTLVToChannel(dto, tlv);
            }
        }

        private int calcTLVLength() {
            int tlvsl = 0;
            for (IPv6HopByHopTLV tlve : tlvs) {
                tlvsl += tlve.getTotalLength();
            }
            return tlvsl;
        }

        @Override
        public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
            // With bufferLength 2, the base read takes just the two fixed bytes. extLength 0 then
            // means 8 bytes in all, leaving 6 bytes of TLVs to read.
            super.readFromChannel(din, length);

            // 1. 获取 Extension Length
            int extl = getExtLength();
            int expectedTotalBytes = (extl + 1) * 8;
            int tlvBytesToRead = expectedTotalBytes - 2; // 减去 NextHeader(1) 和 ExtLength(1)

            // 2. 清空 TLV 列表（避免重复读取）
            tlvs.clear();

            // 3. 循环读取 TLV，直到读取完所有预期字节
            int bytesRead = 0;
            while (bytesRead < tlvBytesToRead) {
                IPv6HopByHopTLV tlv = IPv6HopByHopTLV.readIPv6HopByHopTLVFromChannel(din);
                int tlvLength = (int) tlv.getTotalLength();

                // 检查是否避免超量读取
                if (bytesRead + tlvLength > tlvBytesToRead) {
                    throw new StreamCorruptedException(
                            String.format("TLV overflow: read %d + %d > %d bytes", bytesRead, tlvLength, tlvBytesToRead));
                }

                tlvs.add(tlv);
                bytesRead += tlvLength;
            }

            // 4. 校验实际读取的字节数是否匹配
            if (bytesRead != tlvBytesToRead) {
                throw new StreamCorruptedException(
                        String.format("TLV length mismatch: expected %d, got %d", tlvBytesToRead, bytesRead));
            }
        }

        @Override
        public long getTotalLength() {
            // Overrides the limit-based length, since data holds only the 2 fixed bytes.
            return IPv6HopByHopHeader.this.calcTLVLength() + 2;
        }

        public List<IPv6HopByHopTLV> getTlvs() {
            return tlvs;
        }

    }

    /**
     * A generic extension header with accessors for Routing Type at byte 2 and Segments Left at
     * byte 3.
     */
    public static class IPv6RoutingHeader extends IPv6ExtHeader {
        @Override
        public String toString() {
            return new StringBuilder().append("IPv6RoutingHeader [protocolNumber=").append(getProtocolNumber())
                    .append(", getNextHeader()=").append(getNextHeader()).append(", getExtLength()=")
                    .append(getExtLength()).append(", getRoutingType()=").append(getRoutingType()).append("]")
                    .toString();
        }

        public IPv6RoutingHeader() {
            super(ROUTING);
        }

        public IPv6RoutingHeader(int bufferLength) {
            super(ROUTING, bufferLength);
        }

        public IPv6RoutingHeader(int bufferLength, ByteBuffer data) {
            super(ROUTING, bufferLength, data);
        }

        public int getRoutingType() {
            return this.getData().get(2) & 0xff;
        }

        public void setRoutingType(int routingTypr) {
            this.getData().put(2, (byte) routingTypr);
        }

        public int getSegmentsLeft() {
            return this.getData().get(3);
        }

        public void setSegmentsLeft(int segmentsLeft) {
            this.getData().put(3, (byte) segmentsLeft);
        }

    }

    /**
     * Here data holds the fixed 8 bytes: Next Header, Hdr Ext Len, Routing Type, Segments Left,
     * Last Entry, Flags and a 16-bit Tag. The segment list and the TLVs are kept in lists and
     * written from them.
     */
    public static class IPv6SegmentRoutingHeader extends IPv6RoutingHeader {
        @Override
        public String toString() {
            return new StringBuilder().append("IPv6SegmentRoutingHeader [addresses=").append(addresses).append(", tlvs=")
                    .append(tlvs).append(", getLastEntry()=").append(getLastEntry()).append(", getFlags()=")
                    .append(getFlags()).append(", getTag()=").append(getTag()).append(", getAddresses()=")
                    .append(getAddresses()).append(", getRoutingType()=").append(getRoutingType())
                    .append(", getSegmentsLeft()=").append(getSegmentsLeft()).append(", getProtocolNumber()=")
                    .append(getProtocolNumber()).append(", getNextHeader()=").append(getNextHeader())
                    .append(", getExtLength()=").append(getExtLength()).append("]").toString();
        }

        private final List<IPv6Address> addresses = new ArrayList<>();
        private final List<IPv6SegmentRoutingTLV> tlvs = new ArrayList<>();

        /**
         * Allocates the 8-byte fixed part and marks it as routing type 4.
         */
        public IPv6SegmentRoutingHeader() {
            super(8);
            this.setRoutingType(SRV6_ROUTING_TYPE);
        }

        /**
         * Takes the buffer from readFromChannel that already holds the first 4 bytes.
         */
        public IPv6SegmentRoutingHeader(ByteBuffer bbf) {
            super(8, bbf);
        }

        public IPv6SegmentRoutingHeader(List<IPv6Address> segs) {
            this();
            this.addresses.addAll(segs);
            resetSegmentPos();
        }

        /**
         * Sets both Last Entry and Segments Left to the index of the last segment, so 3 segments
         * give 2. An empty list gives -1, which is stored as 0xFF.
         */
        public void resetSegmentPos() {
            int ln = this.addresses.size() - 1;
            setLastEntry(ln);
            setSegmentsLeft(ln);
        }

        public int getLastEntry() {
            return this.getData().get(4) & 0xff;
        }

        public void setLastEntry(int lastEntry) {
            this.getData().put(4, (byte) lastEntry);
        }

        public int getFlags() {
            return this.getData().get(5) & 0xff;
        }

        public void setFlags(int flags) {
            this.getData().put(5, (byte) flags);
        }

        public int getTag() {
            return this.getData().getShort(6) & 0xffff;
        }

        public void setTag(int tag) {
            this.getData().putShort(6, (short) tag);
        }

        public List<IPv6Address> getAddresses() {
            return addresses;
        }

        public List<IPv6SegmentRoutingTLV> getTlvs() {
            return tlvs;
        }

        @Override
        public void writeToChannel(WritableByteChannel dto) throws IOException {

            // Hdr Ext Len here counts the bytes after the fixed 8 in 8-byte units. Two addresses
            // and an 8-byte TLV make 40 bytes, so extLength is 5.
            int exl = calcExtLength();
            if (exl % 8 != 0) {
                throw new StreamCorruptedException("extLength % 8 !=0");
            } else {
                setExtLength(exl / 8);
            }

            // Last Entry is recomputed from the list, but Segments Left is not, so it keeps
            // whatever was last set.
            this.setLastEntry(addresses.size() - 1);
            // With bufferLength 8, the base class writes the fixed 8 bytes of data.
            super.writeToChannel(dto);

            // Gathers all segments into one heap buffer and flips it, so the write starts from the
            // first address.
            ByteBuffer addr = bufferAllocator.allocateHeap(addresses.size() * IPV6_ADDRESS_LENGTH);
            for (IPv6Address inet6Address : addresses) {
                inet6Address.writeTo(addr);
            }
            addr.flip();
            dto.write(addr);

            for (IPv6SegmentRoutingTLV tlv : tlvs) {
                IPv6SegmentRoutingTLV.writeIPv6SegmentRoutingTLVToChannel(dto, tlv);
            }
        }

        private int calcExtLength() {
            int tlvsl = 0;
            for (IPv6SegmentRoutingTLV tlve : tlvs) {
                tlvsl += tlve.getTotalLength();
            }
            return this.addresses.size() * IPV6_ADDRESS_LENGTH + tlvsl;
        }

        @Override
        public void readFromChannel(ReadableByteChannel din, long length) throws IOException {
            // The base read fills bytes 4 to 7, since the first 4 are already in the buffer, and
            // this makes Last Entry available.
            super.readFromChannel(din, length);
            ByteBuffer bfr = null;
            int extl = getExtLength();
            int laste = getLastEntry();

            // rl is the number of bytes after the 8-byte fixed part, and usdl counts the bytes
            // consumed from it.
            int rl = extl * 8;
            int usdl = 0;

            if (laste < 0) {
                throw new StreamCorruptedException("Invalid lastEntry: " + laste);
            }

            // 读取地址 - 一次性读取整个地址块
            this.addresses.clear();

            // Reads Last Entry + 1 addresses in one block; a Last Entry of 2 means 48 bytes.
            bfr = bufferAllocator.allocateHeap(IPV6_ADDRESS_LENGTH * (laste + 1));
            // 读取整个地址块
            KNEChannels.readFully(din, bfr);
            bfr.flip();
            usdl += bfr.limit();

            for (int i = 0; i <= laste; i++) {
                addresses.add(IPv6Address.valueOf(bfr));
            }

            // 读取TLV
            tlvs.clear();
            // TLVs fill whatever the addresses leave. With extLength 4, rl is 32, but 3 addresses
            // already take 48, so the loop is skipped and the check below throws.
            while (usdl < rl) {
                IPv6SegmentRoutingTLV tlv = IPv6SegmentRoutingTLV.readIPv6SegmentRoutingTLVFromChannel(din);
                usdl += tlv.getTotalLength();
                tlvs.add(tlv);
            }

            // 验证总长度
            if (usdl != rl) {
                throw new StreamCorruptedException("Length mismatch: expected " + rl + ", got " + usdl);
            }
        }

        /**
         * Reads until the buffer is full or the stream ends, and returns the count. At end of
         * stream it returns early instead of throwing.
         */
        private int readFully(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
            int totalRead = 0;

            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                if (read == -1) {
                    // 通道已到达末尾
                    break;
                }
                totalRead += read;
            }

            return totalRead;
        }

        @Override
        public long getTotalLength() {
            // Computed from the lists rather than from data's limit, so edits to addresses or TLVs
            // show up at once.
            long len = calcExtLength() + 8;// 4+2+1+1
            return len;
        }

    }

    /**
     * A generic variable-length header. getRoutingType and getSegmentsLeft return raw bytes 2 and
     * 3 as they are, without any option parsing.
     */
    public static class IPv6DestinationHeader extends IPv6ExtHeader {
        @Override
        public String toString() {
            return new StringBuilder().append("IPv6DestinationHeader [protocolNumber=").append(getProtocolNumber())
                    .append(", getNextHeader()=").append(getNextHeader()).append(", getExtLength()=")
                    .append(getExtLength()).append(", getRoutingType()=").append(getRoutingType()).append("]")
                    .toString();
        }

        public IPv6DestinationHeader() {
            super(DESTINATION_OPTIONS);
        }

        public int getRoutingType() {
            return this.getData().get(2) & 0xff;
        }

        public void setRoutingType(int routingTypr) {
            this.getData().put(2, (byte) routingTypr);
        }

        public int getSegmentsLeft() {
            return this.getData().get(3);
        }

        public void setSegmentsLeft(int segmentsLeft) {
            this.getData().put(3, (byte) segmentsLeft);
        }

    }

    /**
     * Returns the live list, so changes to it affect what writeToChannel sends.
     */
    public List<IPv6ExtHeader> getHeaders() {
        return headers;
    }

    public IPv6HopByHopHeader getHopByHopHeader() {
        return hopByHopHeader;
    }

    public IPv6RoutingHeader getRoutingHeader() {
        return routingHeader;
    }

    /**
     * Does not add the header to headers, and writeToChannel writes only what is in that list.
     */
    public void setHopByHopHeader(IPv6HopByHopHeader hopByHopHeader) {
        this.hopByHopHeader = hopByHopHeader;
    }

    public void setRoutingHeader(IPv6RoutingHeader routingHeader) {
        this.routingHeader = routingHeader;
    }

    /**
     * Returns the routing header only when it is the segment routing class and its type byte is
     * still 4; if the type has been changed with setRoutingType, the result is null.
     */
    public IPv6SegmentRoutingHeader getSegmentRoutingHeader() {
        IPv6RoutingHeader rh = getRoutingHeader();
        if (rh == null) {
            return null;
        }
        IPv6SegmentRoutingHeader srhh = null;
        if (rh instanceof IPv6SegmentRoutingHeader) {
            if (((IPv6SegmentRoutingHeader) rh).getRoutingType() == SRV6_ROUTING_TYPE) {
                srhh = (IPv6SegmentRoutingHeader) rh;
            }
        }
        return srhh;
    }

    /**
     * Writes a per-flow sequence number into the SEQS TLV of the segment routing header; a packet
     * without one is left unchanged.
     */
    public void setFlowSeqMark(long seq) {
        IPv6SegmentRoutingHeader srh = getSegmentRoutingHeader();
        if (srh == null) {
            return;
        }
        // Every SEQS TLV in the list gets the value, not only the first one.
        for (IPv6SegmentRoutingTLV tlv : srh.getTlvs()) {
            if (tlv instanceof SEQSSegmentRoutingTLV) {
                ((SEQSSegmentRoutingTLV) tlv).setSequence(seq);
            }
        }
    }

    /**
     * Returns the UUID of the first KLALBOAMHopByHopTLV. It returns null when there is no
     * hop-by-hop header or no such TLV.
     */
    public UUID getPacketID() {
        IPv6HopByHopHeader hop = getHopByHopHeader();
        if (hop == null) {
            return null;
        }
        List<IPv6HopByHopTLV> tlvs = hop.getTlvs();
        for (IPv6HopByHopTLV tlv : tlvs) {
            if (tlv instanceof KLALBOAMHopByHopTLV) {
                return ((KLALBOAMHopByHopTLV) tlv).getUUID();
            }
        }
        return null;
    }

    @Override
    protected boolean needEndPosition() {
        return false;
    }

    public static final int IPv6_HEADER_LENGTH = 40; // 40 bytes

    public static final int SRV6_ROUTING_TYPE = 4;
    public static final int IPV6_ADDRESS_LENGTH = 16; // 128 bits / 8 = 16 bytes
    /**
     * 16 address bytes seen as two 64-bit longs.
     */
    public static final int IPV6_ADDRESS_LONGS = 2;

    public static final int BIT_MASK_LOW_4_BITS = 0x0F;
    public static final int BIT_MASK_HIGH_4_BITS = 0xF0;

    public static final int BIT_MASK_LOW_8_BITS = 0xFF;
    public static final int BIT_MASK_LOW_16_BITS = 0xFFFF;
    /**
     * As an int this mask is -1, so ANDing with it keeps all 32 bits.
     */
    public static final int BIT_MASK_LOW_32_BITS = 0xFFFFFFFF;

    /**
     * These come after version, traffic class and flow label (4 bytes), payload length (2), next
     * header (1) and hop limit (1), which total 8.
     */
    private static final int SOURCE_ADDRESS_OFFSET = 8;
    private static final int DESTINATION_ADDRESS_OFFSET = 24; // 8 + 16 = 24

    /**
     * Extension header sizes are counted in this 8-byte unit.
     */
    public static final int EXT_HEADER_ALIGNMENT = 0x08;

    /**
     * Shared atomic counter; callers get the object itself and change it in place.
     */
    private AtomicInteger rerouteCounter = new AtomicInteger(0);

    public AtomicInteger getRerouteCounter() {
        return rerouteCounter;
    }

    /**
     * Adds the source and destination addresses as sixteen unsigned big-endian 16-bit words into a
     * long, with no folding or complement. The largest possible result is 16 * 65535, which is
     * 1048560. The slice has its own position, so the header buffer's position is not moved.
     */
    public long calculateAddressChecksum() {
        long sum = 0;
        // 源地址（16字节）+ 目标地址（16字节）= 32字节
        ByteBuffer dataCopy = IPv6header.slice(8, 32);
        while (dataCopy.remaining() >= 2) { // 每次处理2字节（16位）
            sum += dataCopy.getChar(); // 按字符累加（2字节）
        }
        if (dataCopy.remaining() == 1) { // 处理奇数长度
            sum += (dataCopy.get() & 0xFF) << 8;
        }
        return sum;
    }

}
