/*
 * Keeps an offset, delta, that getCurrentTime adds to System.nanoTime() to give a calibrated
 * reading. The offset can be set directly, or derived from absolute time samples by setCurrentTime
 * and setCurrentTime2. It can also come from offset samples with an accuracy figure, through
 * calibrate and calibrate2. Those two adopt a sample whose accuracy is no worse than the stored
 * one; a worse sample only lets the stored accuracy erode slowly.
 */
package org.zenrovel.cloud.clock;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * 高精度校准时钟
 * 
 * 把 System.nanoTime() 的精度，和时间服务器或者权威时钟源进行校准
 *
 */
public class AdjustedNanoClock {
	/**
	 * No method of this class acquires the lock; getLock hands it out for callers to use.
	 */
	private ReentrantLock lock = new ReentrantLock();

	public ReentrantLock getLock() {
		return lock;
	}

	// 当前时钟和系统时钟的实际差量
	private volatile long delta = 0;
	/**
	 * Long.MAX_VALUE marks that no calibration has happened yet, so the first calibrate or
	 * calibrate2 call adopts its sample whatever accuracy it brings.
	 */
	private volatile long accuracy = Long.MAX_VALUE;
	private boolean unsetted = true;
	public long getCurrentTime() {
		return System.nanoTime() + delta;
	}
	
	public AdjustedNanoClock(long delta) {
		this.delta = delta;
	}
	public AdjustedNanoClock() {
	}

	@Override
	public String toString() {
		return "AdjustedNanoClock [delta=" + delta + ", accuracy=" + accuracy + "]";
	}
	
	public long getDelta() {
		return delta;
	}
	public void setDelta(long delta) {
		this.delta = delta;
	}
	public void setCurrentTime(long curr) {
		// system.nanotime()  到  Java当前时间的差量 
		delta = curr - System.nanoTime();
	}
	public void setCurrentTime2(long curr) {
		// 采用了约90%的窗口滑动，
		if(unsetted) {
			unsetted = false;
			delta = curr - System.nanoTime();
		} else {
			// Example: stored delta 1000 and a new sample offset of 2000 give (9000 + 2000) / 10 =
			// 1100.
			delta = ((delta * 9) + (curr - System.nanoTime())) / 10;
		}
	}
	public long getAccuracy() {
		return accuracy;
	}
	
	// 精度不差于当前精度时采用新的差量，否则只让精度缓慢变差
	public void calibrate(long delta, long taccurace) {
		if(this.accuracy == Long.MAX_VALUE) {
			accuracy = taccurace;
			unsetted = false;
			this.delta = delta;
		} else if(taccurace <= this.accuracy ){
			accuracy = taccurace;
			unsetted = false;
			this.delta = delta;
		} else {
			// Example: accuracy 10000 and a worse sample of 20000 give (99990000 + 20000) / 10000
			// = 10001, while delta is left unchanged.
			accuracy = (this.accuracy * 9999 + taccurace)/10000;
		}
	}
	public void calibrate2(long delta, long taccurace) {
		if(this.accuracy == Long.MAX_VALUE) {
			accuracy = taccurace;
			unsetted = false;
			this.delta = delta;
		} else if(taccurace <= this.accuracy ){
			accuracy = taccurace;
			// 采用了约90%的窗口滑动，
			if(unsetted) {
				unsetted = false;
				this.delta = delta;
			} else {
				this.delta = ((this.delta * 9) + (delta)) / 10;
			}
		} else {
			accuracy = (this.accuracy * 9999 + taccurace)/10000;
		}
	}
}
