/*
 * Adds a queueing-delay field, stored as given, to the speed, traffic and delay monitor data.
 */
package org.zenrovel.cloud.network.monitor;

public class QueueingMonitorDataImpl extends SpeedAndTrafficAndDelayMonitorDataImpl {
    private long queueingDelay;
    /**
     * The no-argument constructor always hands the parent the system high-accuracy clock.
     */
    public QueueingMonitorDataImpl() { super(org.zenrovel.cloud.clock.HighAccuracyClock.SYSTEM_CLOCK); }

    public long getQueueingDelay() {
        return queueingDelay;
    }

    public void setQueueingDelay(long queueingDelay) {
        this.queueingDelay = queueingDelay;
    }
}
