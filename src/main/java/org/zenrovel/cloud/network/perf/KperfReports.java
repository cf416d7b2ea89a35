/*
 * Callbacks from Kperf for progress fractions, monitor updates on each PONG, each phase's delay,
 * speed and packet-rate results, and a final testFinish.
 */
package org.zenrovel.cloud.network.perf;

import org.zenrovel.cloud.network.monitor.SpeedAndTrafficAndDelayMonitorDataImpl;

public interface KperfReports {
    void testProcess(double process);

    void testFinish();

    void updateDial(SpeedAndTrafficAndDelayMonitorDataImpl monitor);

    void uploadSpeedFinish(long speed);
    void downloadSpeedFinish(long speed);
    void uploadPPSFinish(long pps);
    void downloadPPSFinish(long pps);
    void uploadDelayFinish(long delay);
    void downloadDelayFinish(long delay);
}
