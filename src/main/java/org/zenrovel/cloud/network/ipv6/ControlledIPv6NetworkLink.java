/*
 * Contract for a link that can report congestion for a packet at a given rate and that accepts a
 * reroute callback and a lock/condition pair.
 */
package org.zenrovel.cloud.network.ipv6;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

public interface ControlledIPv6NetworkLink extends IPv6NetworkLink {
    boolean isCongestion(IPv6Packet iPv6Packet, double rate);

    /**
     * Shorthand for isCongestion at rate 1.0.
     */
    default boolean isCongress(IPv6Packet iPv6Packet){
        return isCongestion(iPv6Packet, 1.0);
    }

    public void setRerouteConsumer(Consumer<IPv6Packet> rerouteConsumer);
    public void setCongressCondition(Lock lock, Condition condition);
}
