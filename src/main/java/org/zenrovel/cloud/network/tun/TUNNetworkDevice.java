/*
 * Abstract TUN virtual network device, used as an NIO byte channel for raw packets with methods to
 * configure its addresses, MTU, DNS servers and link status. The static factory picks the Windows
 * implementation from the OS name reported by SystemInfo. Any other OS is refused.
 */
package org.zenrovel.cloud.network.tun;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

import org.zenrovel.util.SystemInfo;

public abstract class TUNNetworkDevice implements ReadableByteChannel, WritableByteChannel, Closeable, AutoCloseable {
    private final static SystemInfo sysiInfo = new SystemInfo();

    /**
     * Name and type go straight to the platform implementation; on a non-Windows OS the call
     * throws the unchecked UnsupportedOperationException rather than IOException.
     */
    public static TUNNetworkDevice createDevice(String name, String type) throws IOException {
        if (sysiInfo.getOsName().toLowerCase().contains("windows")) {
            try {
                return new WindowsTUNNetworkDevice(name, type);
            } catch (UnsatisfiedLinkError err) {
                // A failed native library load is an Error, so it is wrapped here and callers need
                // only catch IOException.
                throw new IOException("Load native driver failed!", err);
            }
        } else {
            throw new UnsupportedOperationException("unsupport Operating System");
        }
    }

    @Override
    public abstract boolean isOpen();

    public abstract void open() throws IOException;

    @Override
    public abstract int read(ByteBuffer dst) throws IOException;

    @Override
    public abstract int write(ByteBuffer src) throws IOException;

    @Override
    public abstract void close() throws IOException;

    public abstract void setStatus(boolean up) throws IOException;

    public abstract String getIPAddress() throws IOException;

    public abstract int getPrefixLength() throws IOException;

    /**
     * Takes a single address and its prefix length, e.g. 128 for one IPv6 host or 32 for one IPv4
     * host.
     */
    public abstract void setIPAddress(InetAddress address, int prefixLength) throws IOException;

    /**
     * Assigns every row to the device, opening the device first if needed.
     */
    public abstract void setIPAddress(List<InetAddressRow> rows) throws IOException;

    /**
     * Opens the device if needed and returns its packet session.
     */
    public abstract TUNChannel openSession() throws IOException;

    public abstract int getMTU() throws IOException;

    public abstract void setMTU(int mtu) throws IOException;

    public abstract void setDNSAddress(List<InetAddress> servers) throws IOException;
}
