/*
 * Scales the maximum cooling time by one minus reliability: 0.75 with the default 300 s gives 75
 * s, and 1 gives zero.
 */
package org.zenrovel.cloud.clock;

/**
 * 按可靠度计算冷却时间（纳秒），可靠度越低冷却时间越长
 */
public class ReliabilityBackoffTimeClock {
	public volatile long maxCoolingTime;

	/**
	 * @param maxCoolingTime 最大冷却时间
	 */
	public ReliabilityBackoffTimeClock(long maxCoolingTime) {
		this.maxCoolingTime = 300_000_000_000L;
		this.maxCoolingTime = maxCoolingTime;
	}

	public ReliabilityBackoffTimeClock() {
		this.maxCoolingTime = 300_000_000_000L;
	}

	public long getCoolingTime(double reliability) {
		return (long) ((1-reliability) * this.maxCoolingTime);
	}
	
}
