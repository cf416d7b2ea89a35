package org.zenrovel.cloud.network.tun;

import java.net.InetAddress;

/**
 * One unicast address of a TUN device with its prefix length (in the manner of the Windows
 * MIB_UNICASTIPADDRESS_ROW), as passed to {@link TUNNetworkDevice#setIPAddress(java.util.List)}.
 */
public class InetAddressRow {

    private final InetAddress address;
    private final int prefixLength;

    public InetAddressRow(InetAddress address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    @Override
    public String toString() {
        // getHostAddress returns the numeric literal without a reverse lookup, so toString never
        // touches the network.
        return address.getHostAddress() + "/" + prefixLength;
    }
}
