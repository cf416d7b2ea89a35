/*
 * Declares monitor data holding settable outbound and inbound delay and latency, plus jitter
 * values this interface exposes only as getters.
 */
package org.zenrovel.cloud.network.monitor;

public interface DelayMonitorData extends MonitorData {
    long getOutDelay();

    void setOutDelay(long outDelay);

    long getOutJitter();

    long getInDelay();

    void setInDelay(long inDelay);

    long getInJitter();

    long getLatency();

    void setLatency(long latencyNanoTime);

    long getTotalJitter();

}
