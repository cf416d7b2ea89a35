/*
 * Mutable holder of packet and byte totals over a time window. Its three getters compute rates
 * from the public fields on each call and return 0 rather than dividing by zero.
 */
package org.zenrovel.cloud.network.monitor;

import org.zenrovel.math.Long128;

/**
 * 流量状态
 */

public class TrafficStats {
  /** 总包 */
  public long packetCount = 0;
  /** 总字节 */
  public long totalBytes = 0;
  /** 时间窗内最早时间戳 */
  public Long128 earliestTimestamp = Long128.ZERO;
  /** 时间窗内最晚时间戳 */
  public Long128 latestTimestamp = Long128.ZERO;
  /** 实际时间窗 */
  public long timeWindowNs = 0;
  /** 当前时间戳 */
  public Long128 currentTime = Long128.ZERO;

  public long getPacketsPerSecond() {
    // For example, 500 packets over 250,000,000 ns gives 500*1e9/2.5e8 = 2000 per second. The
    // product is a double, so it cannot overflow a long before the division.
    return (long)(timeWindowNs > 0 ? packetCount * 1e9 / timeWindowNs : 0);
  }

  public long getAveragePacketSize() {
    return (long) (packetCount > 0 ? (double) totalBytes / packetCount : 0);
  }

  public long getBandwidth() {
    // Bytes per second, scaled the same way: 1,000,000 bytes over 500,000,000 ns gives 2,000,000.
    return (long) (timeWindowNs > 0 ? totalBytes * 1e9 / timeWindowNs : 0);
  }

  @Override
  public String toString() {
    return new StringBuilder().append("TrafficStats [packetCount=").append(packetCount).append(", totalBytes=").append(totalBytes).append(", timeWindowNs=").append(timeWindowNs)
        .append(", getPacketsPerSecond()=").append(getPacketsPerSecond()).append(", getAveragePacketSize()=").append(getAveragePacketSize()).append(", getBandwidth()=").append(getBandwidth())
        .append("]").toString();
  }

}
