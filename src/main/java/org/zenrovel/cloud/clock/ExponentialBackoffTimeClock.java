/*
 * Holds a cooling period in nanoseconds that starts at the minimum, doubles on each incCoolingTime
 * up to the maximum, and drops back to the minimum on resetCoolingTime.
 */
package org.zenrovel.cloud.clock;

/**
 * 指数退避的冷却时间（纳秒），每次递增翻倍，不超过最大冷却时间
 */
public class ExponentialBackoffTimeClock {
	private volatile long coolingTime = 5_000_000_000L;
	public volatile long minCoolingTime;
	public volatile long maxCoolingTime;

	public ExponentialBackoffTimeClock(long minCoolingTime, long maxCoolingTime) {
		this.minCoolingTime = 5_000_000_000L;
		this.maxCoolingTime = 300_000_000_000L;
		this.minCoolingTime = minCoolingTime;
		this.maxCoolingTime = maxCoolingTime;
		resetCoolingTime();
	}

	public ExponentialBackoffTimeClock() {
		this.minCoolingTime = 5_000_000_000L;
		this.maxCoolingTime = 300_000_000_000L;
		resetCoolingTime();
	}

	public long getCoolingTime() {
		return this.coolingTime;
	}

	public void incCoolingTime() {
		// Example with the defaults: 5 s doubles to 10, 20, 40, 80 and 160 s, then 320 s is
		// clamped to 300 s and stays there until a reset.
		this.coolingTime <<= 1;
		if(this.coolingTime > this.maxCoolingTime) {
			this.coolingTime = this.maxCoolingTime;
		}
	}
	
	public void resetCoolingTime() {
		this.coolingTime = this.minCoolingTime;
	}
}
