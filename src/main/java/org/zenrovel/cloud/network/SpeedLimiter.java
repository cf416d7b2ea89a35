/*
 * Paces transfers by keeping a backlog of nanoseconds owed. Each charged transfer adds datasize *
 * 1e9 / limitspeed, and each call subtracts the time since the previous call, never going below
 * zero. A transfer may start while the backlog is at most brustTime, so short bursts pass
 * unthrottled. A limit of zero or less turns pacing off.
 */
package org.zenrovel.cloud.network;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongUnaryOperator;

/**
 * 速度限制器<br>
 * Speed Limiter
 */
public class SpeedLimiter {
	/**
	 * Amount allowed per second, in the same units as datasize.
	 */
	private volatile long limitspeed = 1048576L;
	/**
	 * Backlog allowance in nanoseconds; 2,000,000 is 2 ms.
	 */
	private long brustTime = 2000000;
	private volatile boolean hitlimit = false;

	public boolean isHitlimit() {
		return hitlimit;
	}

	public long getLimitspeed() {
		return limitspeed;
	}

	public SpeedLimiter(long limitspeed) {
		super();
		this.limitspeed = limitspeed;
	}

	public SpeedLimiter(long limitspeed, long brustTime) {
		super();
		this.limitspeed = limitspeed;
		this.brustTime = brustTime;
	}

	public void setLimitspeed(long limitspeed) {
		this.limitspeed = limitspeed;
	}

	public long getBrustTime() {
		return brustTime;
	}

	public void setBrustTime(long brustTime) {
		this.brustTime = brustTime;
	}

	private AtomicLong ltime = new AtomicLong(System.nanoTime());
	private AtomicLong waitingtime = new AtomicLong();

	@Override
	public String toString() {
		return "SpeedLimiter [limitspeed=" + limitspeed + ", brustTime=" + brustTime + ", hitlimit=" + hitlimit
				+ ", ltime=" + ltime + ", waitingtime=" + waitingtime + "]";
	}

	/**
	 * Charges the transfer without waiting. Example: a limit of 1048576 and a datasize of 524288
	 * add 500,000,000 ns to the backlog.
	 */
	public void forceTransmit(final long datasize) {
		final long limitspeedx = limitspeed;
		if (limitspeedx > 0) {
			final long curtime = System.nanoTime();
			final long pasttime = ltime.getAndSet(curtime);
			waitingtime.updateAndGet(new LongUnaryOperator() {

				@Override
				public long applyAsLong(long t) {
					t = t - (curtime - pasttime);
					if (t < 0) {
						t = 0;
					}
					return t;
				}
			});
			waitingtime.addAndGet((long) (datasize * 1000000000.0 / limitspeedx));
		}
	}

	/**
	 * Moves ltime to now and drains the elapsed time from the backlog, so every call counts as a
	 * tick. The answer depends only on the backlog, not on datasize.
	 */
	public boolean checkTransmit(final long datasize) {
		final long limitspeedx = limitspeed;
		if (limitspeedx <= 0) {
			return true;
		} else {
			final long curtime = System.nanoTime();
			final long pasttime = ltime.getAndSet(curtime);
			long nv = waitingtime.updateAndGet(new LongUnaryOperator() {

				@Override
				public long applyAsLong(long t) {
					t = t - (curtime - pasttime);
					if (t < 0) {
						t = 0;
					}
					return t;
				}
			});
			if (nv <= brustTime) {
				return true;
			} else {
				return false;
			}
		}
	}

	public void transmit(final long datasize) {
		final long limitspeedx = limitspeed;

		// Spins with Thread.yield until enough time has drained, then charges the transfer after
		// the wait. A limit changed during the wait does not affect the charge, since limitspeedx
		// was read first.
		while (!checkTransmit(datasize)) {
			Thread.yield();
		}

		if (limitspeedx > 0) {
			waitingtime.addAndGet((long) (datasize * 1000000000.0 / limitspeedx));
		}

	}

}
