/*
 * Monitor data contract exposing upload and download TimestampMonitors keyed by UUID, plus
 * per-direction speed, traffic and packet-rate values and their maxima.
 */
package org.zenrovel.cloud.network.monitor;

import java.util.UUID;

public interface SpeedAndTrafficMonitorData extends MonitorData{
    public TimestampMonitor<UUID> getUploadBandwidth() ;
    public TimestampMonitor<UUID> getDownloadBandwidth();
    public long getOutSpeed();
    public long getInSpeed();

    public long getOutTraffic();
    public long getInTraffic();

    public long getOutPPS();
    public long getInPPS();

    public long getOutSpeedMax();
    public long getInSpeedMax();

    public long getOutPPSMax();
    public long getInPPSMax();
}
