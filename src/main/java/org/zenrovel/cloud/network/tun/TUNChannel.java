package org.zenrovel.cloud.network.tun;

import java.nio.channels.ByteChannel;

/**
 * A packet session on a TUN device, from {@link TUNNetworkDevice#openSession()}: each read returns
 * one packet taken from the device, each write hands one packet to it. One session per device.
 */
public interface TUNChannel extends ByteChannel {
}
