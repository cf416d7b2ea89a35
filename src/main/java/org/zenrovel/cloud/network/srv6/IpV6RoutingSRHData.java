/*
 * Parses and builds the routing-data part of an IPv6 Segment Routing Header for pcap4j's IPv6
 * routing extension packet. The layout is four fixed bytes (last entry index, flags, 16-bit tag),
 * then lastEntry + 1 addresses of 16 bytes each, then a run of TLVs. The private constructor,
 * reached through newInstance, decodes raw bytes and checks every length before copying. The
 * public constructors take an address list and derive the last entry from its size. length and
 * getRawData turn the object back into bytes, with getRawData filling an array of exactly length()
 * bytes.
 */
package org.zenrovel.cloud.network.srv6;

import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.packet.IpV6ExtRoutingPacket;
import org.pcap4j.util.ByteArrays;

public final class IpV6RoutingSRHData implements IpV6ExtRoutingPacket.IpV6RoutingData {

    private static final long serialVersionUID = -7972526977248222954L;

    /**
     * @param rawData  rawData
     * @param offset   offset
     * @param length   length
     * @return IpV6RoutingSRHData
     * @throws IllegalRawDataException IllegalRawDataException
     */
    public static IpV6RoutingSRHData newInstance(byte[] rawData, int offset, int length)
            throws IllegalRawDataException {
        return new IpV6RoutingSRHData(rawData, offset, length);
    }

    /**
     * Parses length bytes starting at offset; every index below is relative to offset.
     */
    private IpV6RoutingSRHData(byte[] rawData, int offset, int length) throws IllegalRawDataException {

        // Rejects a negative offset, fewer than the 4 fixed bytes, or a range that runs past the
        // end of rawData.
        if (offset < 0 || length < 4 || rawData.length - offset < length) {
            throw new IllegalRawDataException(
                    "The data is too short to build an SRH routing data (" + length + " bytes).");
        }

        this.lastEntry = rawData[offset] & 0xff;
        this.flags = rawData[offset + 1] & 0xff;
        // The short read from bytes 2 and 3 is sign-extended into the int field, so a tag of
        // 0x8000 or above is stored as a negative number.
        this.tag = ByteArrays.getShort(rawData, offset + 2);
        this.addresses = new ArrayList<>();
        this.tlvs = new ArrayList<>();

        // lastEntry counts from zero, so the list holds lastEntry + 1 addresses; with lastEntry 2
        // the addresses end at byte 4 + 3 * 16 = 52.
        int endv = 4 + (lastEntry + 1) * 16;

        if (endv > length) {
            throw new IllegalRawDataException(
                    "The data is too short to hold " + (lastEntry + 1) + " addresses (" + length + " bytes).");
        }

        for (int i = 4; i < endv; i += 16) {
            this.addresses.add(ByteArrays.getInet6Address(rawData, i + offset));
        }

        // Everything after the addresses up to length is read as TLVs: a type byte, then, except
        // for type 0, a length byte and that many value bytes, leaving itlv on the next type byte.
        for (int itlv = endv; itlv < length; ) {
            int type = rawData[itlv + offset] & 0xff;
            switch (type) {
                case 0: {
                    //Pad1TLV
                    itlv++;
                    // Type 0 is a single byte with no length field.
                    this.tlvs.add(new SRv6Pad1TLV());
                }
                break;
                case 4: {
                    //PadNTLV
                    itlv++;
                    int lengthPN = readTLVLength(rawData, offset, length, itlv);
                    // PadN keeps only its length; its padding bytes are skipped, not copied.
                    this.tlvs.add(new SRv6PadNTLV(lengthPN));
                    itlv += 1 + lengthPN;
                }
                break;
                case 7: {
                    //SRv6StreamSequenceTLV
                    itlv++;
                    int lengthQTLV = readTLVLength(rawData, offset, length, itlv);
                    byte[] rawQTLV = new byte[lengthQTLV];
                    // The value starts one byte after the length byte, and readTLVLength has
                    // already checked that it fits.
                    System.arraycopy(rawData, itlv + offset + 1, rawQTLV, 0, lengthQTLV);
                    this.tlvs.add(new SRv6StreamSequenceTLV(lengthQTLV, rawQTLV));
                    itlv += 1 + lengthQTLV;

                }
                break;
                default: {
                    //其他类型
                    itlv++;
                    int lengthTLV = readTLVLength(rawData, offset, length, itlv);

                    byte[] rawTLV = new byte[lengthTLV];

                    System.arraycopy(rawData, itlv + offset + 1, rawTLV, 0, lengthTLV);
                    // Any other type is kept as a generic SRv6TLV with its raw value.
                    this.tlvs.add(new SRv6TLV(type, lengthTLV, rawTLV));
                    itlv += 1 + lengthTLV;
                }

            }
        }

    }

    /**
     * Returns the unsigned length byte at index, failing if index is past the data or the value
     * would run beyond length; for length 40 and index 37, at most 2 value bytes may follow.
     */
    private static int readTLVLength(byte[] rawData, int offset, int length, int index)
            throws IllegalRawDataException {
        if (index >= length) {
            throw new IllegalRawDataException("TLV length field is missing at " + index + ".");
        }
        int tlvLength = rawData[index + offset] & 0xff;
        if (tlvLength > length - index - 1) {
            throw new IllegalRawDataException(
                    "TLV length " + tlvLength + " at " + index + " exceeds the data (" + length + " bytes).");
        }
        return tlvLength;
    }

    /**
     * lastEntry is the zero-based index of the last address, not the number of addresses.
     */
    private final int lastEntry;
    private final int flags;
    private final int tag;
    private final List<Inet6Address> addresses;
    private final List<SRv6TLV> tlvs;


    public List<SRv6TLV> getTlvs() {
        return tlvs;
    }

    public int getLastEntry() {
        return lastEntry;
    }

    public int getFlags() {
        return flags;
    }

    public int getTag() {
        return tag;
    }

    public List<Inet6Address> getAddresses() {
        return addresses;
    }

    /**
     * Flags and tag default to 0, and lastEntry comes from the list size.
     */
    public IpV6RoutingSRHData(List<Inet6Address> addresses) {
        this(0, 0, addresses, new ArrayList<>());
    }

    public IpV6RoutingSRHData(List<Inet6Address> addresses, List<SRv6TLV> tlvs) {
        this(0, 0, addresses, tlvs);
    }

    /**
     * @param flags flags
     * @param tag tag
     * @param addresses addresses
     * @param tlvs tlvs
     */
    public IpV6RoutingSRHData(int flags, int tag, List<Inet6Address> addresses, List<SRv6TLV> tlvs) {
        if (addresses == null) {
            throw new NullPointerException("addresses must not be null");
        }
        // An empty list gives lastEntry -1, which getRawData writes as byte 0xff.
        this.lastEntry = addresses.size() - 1;
        this.flags = flags;
        this.tag = tag;
        // addresses is copied, while tlvs keeps the caller's list, so later changes to that list
        // are reflected in length and getRawData.
        this.addresses = new ArrayList<>(addresses);
        this.tlvs = tlvs;
    }

    @Override
    public int length() {
        int tlvsize = 0;
        for (int i = 0; i < tlvs.size(); i++)
            tlvsize += tlvs.get(i).getTotalLength();
        // Two addresses plus one TLV whose getTotalLength is 4 give 4 + 32 + 4 = 40 bytes.
        return 4 + addresses.size() * 16 + tlvsize;
    }

    @Override
    public byte[] getRawData() {
        // The array is sized by length(), so each TLV's getTotalLength must match what the loop
        // below writes: 1 byte for type 0, and 2 plus getLength for the others.
        byte[] rawData = new byte[this.length()];

        rawData[0] = (byte) this.lastEntry;
        rawData[1] = (byte) this.flags;
        // The tag goes out big-endian, high byte first.
        rawData[2] = (byte) (tag >> 8);
        rawData[3] = (byte) tag;

        int i = 4;
        // Addresses are written in list order from byte 4, 16 bytes each.
        for (Iterator<Inet6Address> iter = this.addresses.iterator(); iter.hasNext(); ) {
            System.arraycopy(
                    ByteArrays.toByteArray(iter.next()), 0,
                    rawData, i,
                    16
            );
            i += 16;
        }
        for (int j = 0; j < this.tlvs.size(); j++) {
            SRv6TLV srt = this.tlvs.get(j);
            switch (srt.getType()) {
                case 0:
                    rawData[i++] = (byte) srt.getType();
                    break;
                case 4: {
                    rawData[i++] = (byte) srt.getType();
                    int plth = srt.getLength();
                    rawData[i++] = (byte) plth;
                    // PadN bytes stay zero because the array is freshly allocated; only the index
                    // moves.
                    i += plth;
                }
                break;
                default: {
                    rawData[i++] = (byte) srt.getType();
                    int dlth = srt.getLength();
                    rawData[i++] = (byte) dlth;
                    // Other types copy getLength bytes of getValue after their type and length
                    // bytes.
                    System.arraycopy(srt.getValue(), 0, rawData, i, dlth);
                    i += dlth;
                }

            }
        }
        return rawData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Only the fixed fields and addresses are printed; TLVs are not included.
        sb.append("[lastentry: ")
                .append(lastEntry)
                .append("][flags: ")
                .append(flags)
                .append("][tag: ")
                .append(tag)
                .append("]")
                .append(" [addresses:");
        for (Inet6Address addr : addresses) {
            sb.append(" ").append(addr);
        }
        sb.append("]");

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // The class is final, so isInstance matches only IpV6RoutingSRHData objects.
        if (!this.getClass().isInstance(obj)) {
            return false;
        }

        IpV6RoutingSRHData other = (IpV6RoutingSRHData) obj;
        // Equality covers lastEntry, flags, tag and addresses but not the TLVs, and hashCode uses
        // the same four fields, so equal objects hash alike.
        return lastEntry == other.lastEntry &&
                flags == other.flags &&
                tag == other.tag &&
                addresses.equals(other.addresses);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + lastEntry;
        result = 31 * result + flags;
        result = 31 * result + tag;
        result = 31 * result + addresses.hashCode();
        return result;
    }

}
