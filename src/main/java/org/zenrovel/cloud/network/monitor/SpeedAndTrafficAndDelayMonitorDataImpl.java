/*
 * Adds per-direction delay tracking to the speed and traffic monitor. Delay samples go into one
 * DelaySampler per direction; each update() drains both and, for a period with samples and a
 * positive total delay, records the period average as a zero-byte entry in the upload or download
 * TimestampMonitor. Current delays are read back through those monitors' getRecentDelay, jitter
 * comes from the samplers, and the minimum-delay values are refreshed at most once per
 * timewindowmax. Latency and total jitter are sums of the out and in values.
 */
package org.zenrovel.cloud.network.monitor;

import java.util.UUID;

import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.network.klalb.KLALBUtils;

public class SpeedAndTrafficAndDelayMonitorDataImpl extends SpeedAndTrafficMonitorDataImpl implements SpeedAndTrafficMonitorData, DelayMonitorData {
    /**
     * Minimum nanoseconds between two refreshes of the minimum-delay values.
     */
    private long timewindowmax = 500_000_000;

    @Override
    public void update() {
        // The parent refresh runs before the samplers are drained.
        super.update();

        upSampler.update();
        downSampler.update();

        if (upSampler.getSnapshotPacketCount() > 0 && upSampler.getSnapshotTotalDelay() > 0){
            // Count and length are 0 so the entry carries only the period's average delay and adds
            // no bytes or packets to window sums.
            getUploadBandwidth().recordPacket(KLALBUtils.createGlobalUUID(),  0, 0, upSampler.getAvgDelayNanos());
        }

        if (downSampler.getSnapshotPacketCount() > 0 && downSampler.getSnapshotTotalDelay() > 0){
            getDownloadBandwidth().recordPacket(KLALBUtils.createGlobalUUID(),  0, 0, downSampler.getAvgDelayNanos());
        }

        long time = System.nanoTime();
        // Throttles the minimum-delay refresh to once per timewindowmax nanoseconds of
        // System.nanoTime.
        if (time - stime > timewindowmax){
            stime = time;

            long idelay = getInDelay();
            if (inDelayMin != Long.MAX_VALUE && idelay > inDelayMin) {
                // A higher reading moves the minimum only 1% toward it, e.g. 1000 and 2000 give
                // (99000 + 2000)/100 = 1010; a lower reading or the Long.MAX_VALUE start is
                // replaced directly.
                inDelayMin = (inDelayMin * 99 + idelay) / 100;
            } else {
                inDelayMin = idelay;
            }

            long odelay = getOutDelay();
            if (outDelayMin != Long.MAX_VALUE && odelay > outDelayMin) {
                outDelayMin = (outDelayMin * 99 + odelay) / 100;
            } else {
                outDelayMin = odelay;
            }

        }
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(KLALBUtils.convertUintNanoDefalut(getOutDelay())).append("s").append("\t").
                append(KLALBUtils.convertUintNanoDefalut(getInDelay())).append("s").append("\t").
                append(KLALBUtils.convertUintNanoDefalut(getOutJitter())).append("s\t").
                append(KLALBUtils.convertUintNanoDefalut(getInJitter())).append("s\t");
        return sb.toString();
    }

    /**
     * System.nanoTime of the last minimum-delay refresh.
     */
    long stime = System.nanoTime();

    /**
     * 构造方法
     *
     * @param clock 高精度时钟
     */
    public SpeedAndTrafficAndDelayMonitorDataImpl(HighAccuracyClock clock) {
        super(clock);
    }

    public SpeedAndTrafficAndDelayMonitorDataImpl(TimestampMonitor<UUID> uploadBandwidth, TimestampMonitor<UUID> downloadBandwidth) {
        super(uploadBandwidth, downloadBandwidth);
    }

    /**
     * update() is the only caller that drains these samplers, matching DelaySampler's
     * single-updater expectation.
     */
    private DelaySampler upSampler = new DelaySampler();
    private DelaySampler downSampler = new DelaySampler();

    @Override
    public long getOutDelay() {
        return super.getUploadBandwidth().getRecentDelay();
    }

    public void recordUploadDelay(long delay){
        this.upSampler.recordDelay(delay);
    }

    public void recordDownloadDelay(long delay) {
        this.downSampler.recordDelay(delay);
    }

    @Override
    public long getInDelay() {
        return super.getDownloadBandwidth().getRecentDelay();
    }

    /**
     * Long.MAX_VALUE until the first refresh in update() stores a reading.
     */
    private volatile long outDelayMin = Long.MAX_VALUE;
    private volatile long outJitter; // 瞬时偏差
    private volatile long inDelayMin = Long.MAX_VALUE;
    private volatile long inJitter; // 瞬时偏差

    @Override
    public long getOutJitter() {
        // Jitter of the last drained upload period, or 0 if it had fewer than two samples.
        return upSampler.getJitterNanos();
    }

    @Override
    public long getInJitter() {
        return downSampler.getJitterNanos();
    }

    public long getOutDelayMin() {
        return outDelayMin;
    }

    public long getInDelayMin() {
        return inDelayMin;
    }

    /**
     * Stores the delay as an entry of the upload monitor, so getOutDelay() returns it at once.
     */
    @Override
    public void setOutDelay(long outDelay) {
        getUploadBandwidth().recordPacket(KLALBUtils.createGlobalUUID(), 0, 0, outDelay);
    }

    @Override
    public void setInDelay(long inDelay) {
        // Same as setOutDelay, but for the download monitor.
        getDownloadBandwidth().recordPacket(KLALBUtils.createGlobalUUID(), 0, 0, inDelay);
    }

    /**
     * Round trip: out plus in delay.
     */
    @Override
    public long getLatency() {
        return getOutDelay() + getInDelay();
    }

    /**
     * Splits the round trip evenly into out and in delay.
     */
    @Override
    public void setLatency(long latencyNanoTime) {
        setOutDelay(latencyNanoTime / 2);
        // The remainder goes to the in delay so the two halves always add up, e.g. 1001 ns gives
        // 500 out and 501 in.
        setInDelay(latencyNanoTime - latencyNanoTime / 2);
    }

    @Override
    public long getTotalJitter() {
        // Sum of the jitter from the last drained period in each direction.
        return getOutJitter() + getInJitter();
    }
}
