/*
 * Reports barking once more than timeout nanoseconds of System.nanoTime() have passed since
 * construction or the last feed.
 */
package org.zenrovel.cloud.clock;

/**
 * 看门狗计时器：超过 timeout 纳秒未喂狗即视为超时
 */
public class WatchDogTimer {
	
	private volatile long feedtime ;
	private long timeout;
	
	public WatchDogTimer(long timeout) {
		this.feedtime = System.nanoTime();
		this.timeout = timeout;
	}
	
	public void feed() {
		this.feedtime = System.nanoTime();
	}
	
	public boolean isBarking() {
		// Subtracting before comparing keeps the test correct even if nanoTime wraps.
		if(System.nanoTime() - this.feedtime > this.timeout) {
			return true;
		}
		return false;
	}
	
	
	
}
