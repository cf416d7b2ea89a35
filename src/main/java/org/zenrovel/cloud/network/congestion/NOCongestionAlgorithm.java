/*
 * Leaves congestion uncontrolled: every report is ignored, the window consumer is never called,
 * and the RTO is the fixed constructor value.
 */
package org.zenrovel.cloud.network.congestion;

import java.util.function.Consumer;

public class NOCongestionAlgorithm implements CongestionAlgorithm {
    private long timeout;
    @Override
    public void reset() {

    }
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void setWindowControlConsumer(Consumer<Long> windowControlConsumer) {

    }

    @Override
    public void putAck(long packetSize, long latencyns, boolean ecn) {

    }

    @Override
    public void putLoss(long packetSize, long lossns, int losscounter) {

    }
    @Override
    public void setCurrentWindowUsed(long maxwindow) {

    }

    @Override
    public void setCurrentBandwidth(long bandwidth) {

    }
    public NOCongestionAlgorithm(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public long getRTO() {
        // SendPacketSlidingWindow resends any packet older than this, so it acts as a fixed resend
        // interval.
        return timeout;
    }

    @Override
    public String getName() {
        return "NO";
    }
}
