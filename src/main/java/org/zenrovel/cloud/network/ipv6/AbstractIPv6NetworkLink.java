/*
 * Shared base for IPv6 links that holds the SRv6 router, the receive callback and a set of
 * link-state listeners. Subclasses call the three on...Update methods to pass an event to every
 * registered listener, with this link as the argument.
 */
package org.zenrovel.cloud.network.ipv6;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.zenrovel.cloud.network.srv6.SRv6Router;

public abstract class AbstractIPv6NetworkLink implements IPv6NetworkLink{

    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and listeners can be
     * added or removed while an event is being delivered without disturbing that delivery.
     */
    private CopyOnWriteArraySet<IPv6LinkStateListener> listeners = new CopyOnWriteArraySet<>();
    private SRv6Router srv6Router;
    /**
     * Takes the link and a supplier of the received packet; it is only stored here and exposed
     * through getReceiveConsumer.
     */
    private BiConsumer<IPv6NetworkLink, Supplier<IPv6Packet>> receiveConsumer;

    @Override
    public SRv6Router getSrv6Router() {
        return srv6Router;
    }

    @Override
    public void setSRv6Router(SRv6Router srv6Router) {
        this.srv6Router = srv6Router;
    }

    @Override
    public void addIPv6LinkStateListener(IPv6LinkStateListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeIPv6LinkStateListener(IPv6LinkStateListener listener) {
        listeners.remove(listener);
    }

    public void onOnlineStateUpdate(){
        listeners.forEach(v->v.onOnlineStateUpdate(this));
    }

    public void onLocatorUpdate(){
        listeners.forEach(v->v.onLocatorUpdate(this));
    }

    public void onAddressUpdate(){
        listeners.forEach(v->v.onAddressUpdate(this));
    }

    public BiConsumer<IPv6NetworkLink, Supplier<IPv6Packet>> getReceiveConsumer() {
        return receiveConsumer;
    }

    @Override
    public void setReceiveConsumer(BiConsumer<IPv6NetworkLink, Supplier<IPv6Packet>> receiveConsumer) {
        this.receiveConsumer = receiveConsumer;
    }
}
