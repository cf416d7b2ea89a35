/*
 * Produces wall-clock nanoseconds since 1970 as Long128 values by projecting System.nanoTime()
 * forward from a base pair: a CPU nanoTime reading and the wall time it stands for. A reading is
 * the base wall time plus the elapsed CPU nanos, scaled by a 32-bit fixed-point form of the
 * frequency. The sync methods move the whole base pair to a new reference, while adjustClock
 * shifts only the wall-time half. Frequency changes first fold the elapsed time into the base at
 * the old rate, so the reading does not jump. After construction every read and write of the base
 * pair goes through the one ReentrantLock.
 */
package org.zenrovel.cloud.clock;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.zenrovel.math.Long128;

public class HighAccuracyClock {

    // 基准 CPU 纳秒时间
    private final long initialCPUNanoTime;
    
    // 基准系统纳秒时间（从1970年起）
    private final Long128 initialSystemNanoTime;
    
    // 当前基准时间（可调整）
    private volatile long baseCPUNanoTime;
    /**
     * baseSystemNanoTime is the wall time, in nanoseconds since 1970, that this clock reports at
     * the instant System.nanoTime() equalled baseCPUNanoTime.
     */
    private volatile Long128 baseSystemNanoTime;
    
    // 时间频率调整值（用于微调走时速度）
    private volatile long frequency = 1_000_000_000L; // 默认每秒走 1_000_000_000 纳秒
    /**
     * Rate factor with 32 fractional bits: getCurrentTimeNanos multiplies elapsed CPU nanos by it
     * and shifts right 32. It must be recomputed whenever frequency changes, as setFrequency and
     * adjustFrequency do.
     */
    private volatile long frequency2 = frequency * 0xFFFFFFFFL / 1_000_000_000L; // 频率的 32 位定点表示
    private ReentrantLock lock = new ReentrantLock();
    
    private static final Long128 NANOS_PER_MILLIS = Long128.valueOf(TimeUnit.MILLISECONDS.toNanos(1));
    /**
     * These two constants must stay above SYSTEM_CLOCK: static fields initialize in textual order,
     * and that instance's constructor multiplies by NANOS_PER_MILLIS.
     */
    private static final Long128 NANOS_PER_SECONDS = Long128.valueOf(TimeUnit.SECONDS.toNanos(1));

    // 全局单例时钟
    public static final HighAccuracyClock SYSTEM_CLOCK = new HighAccuracyClock();

    /**
     * 构造函数，初始化时钟基准
     */
    public HighAccuracyClock() {
        // 获取初始的系统时间和纳秒时间
        this.initialSystemNanoTime = Long128.valueOf(System.currentTimeMillis()).multiply(NANOS_PER_MILLIS); // 将毫秒转换为纳秒
        // The base wall time comes from currentTimeMillis, so the starting reading has only
        // millisecond granularity; nanoTime is read right after it to pair with it.
        this.initialCPUNanoTime = System.nanoTime();
        
        // 初始化基准时间
        this.baseSystemNanoTime = this.initialSystemNanoTime;
        this.baseCPUNanoTime = this.initialCPUNanoTime;
    }

    /**
     * 获取当前频率
     */
    public long getFrequency() {
        return frequency;
    }

    /**
     * 设置新的时间频率
     *
     * @param frequency 新的时间频率
     */
    public void setFrequency(long frequency) {
        lock.lock();
        try {
        	// 更新频率时调整基准时间
            long curr = System.nanoTime();
            // Elapsed CPU time since the base is converted at the old frequency and added to the
            // wall-time base before the new rate is stored. Example: 2_000_000_000 ns elapsed at
            // 1_000_500_000 adds 2_001_000_000 ns.
            long nanoela = (curr - this.baseCPUNanoTime);
            this.baseCPUNanoTime = curr;
            this.baseSystemNanoTime = this.baseSystemNanoTime.add(Long128.valueOf(nanoela).multiply(this.frequency).divide(NANOS_PER_SECONDS));
            this.frequency = frequency;
            this.frequency2 = frequency * 0xFFFFFFFFL / 1_000_000_000L;
        } finally {
            lock.unlock();
        }
    }
    
    
    public void adjustFrequency(long fdelta) {
        lock.lock();
        try {
        	// 更新频率时调整基准时间
            compact();
            this.frequency += fdelta;
            this.frequency2 = frequency * 0xFFFFFFFFL / 1_000_000_000L;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * After this fold the base pair stands for the present instant, so a following rate change
     * affects only time from here on.
     */
    private void compact() {
        lock.lock();
        try {
        	// 把已经过去的时间按当前频率并入基准时间
            long curr = System.nanoTime();
            long nanoela = (curr - this.baseCPUNanoTime);
            this.baseCPUNanoTime = curr;
            this.baseSystemNanoTime = this.baseSystemNanoTime.add(Long128.valueOf(nanoela).multiply(this.frequency).divide(NANOS_PER_SECONDS));
        } finally {
            lock.unlock();
        }
    }
    
	// 获取当前的NANOS时间戳
    public Long128 getCurrentTimeNanos() {
        // Under lock: elapsed CPU nanos times frequency2, shifted right 32, added to the base.
        // For example, 2_000_000_000 elapsed at frequency 1_001_000_000 adds about 2_002_000_000
        // ns.
        lock.lock();
        try {
            Long128 mul = Long128.valueOf(System.nanoTime() - this.baseCPUNanoTime).multiply(this.frequency2);
            return mul.shiftRight(32).add(this.baseSystemNanoTime);
        } finally {
            lock.unlock();
        }
    }
    
    public long getCurrentTimeMillis() {
    	// Divides the nanosecond reading by 1_000_000 to get milliseconds since 1970.
    	return getCurrentTimeNanos().divide(NANOS_PER_MILLIS).longValue();
    }
    
    // 获取当前NTP的128位时间戳
    public Long128 getCurrentTimeNTP128() {
    	return NTPTimestamps.nanosToNtp128BitTimestamp(getCurrentTimeNanos());
    }
    
    // 获取当前NTP的64位时间戳
    public Long128 getCurrentTimeNTP64() {
    	// The 64-bit form keeps the low 32 bits of seconds and the top 32 fraction bits, so the
    	// era and the finer fraction are dropped.
    	return NTPTimestamps.ntp128To64(getCurrentTimeNTP128());
    }
    
    
    

    /**
     * 获取从初始化开始经过的纳秒数
     */
    public long getElapsedNanos() {
        // Measured from the construction-time nanoTime, so syncs, adjustments and frequency
        // changes never affect it.
        return System.nanoTime() - initialCPUNanoTime;
    }

    /**
     * 使时钟与指定的纳秒时间戳对齐
     *
     * @param targetNanos 目标纳秒时间戳
     */
    public void syncToTime(Long128 targetNanos) {
        // 更新基准时间
        this.lock.lock();
        try {
	        // targetNanos is taken as true at the moment nanoTime is read here, so the clock
	        // includes any delay between the caller obtaining it and this call.
	        this.baseCPUNanoTime = System.nanoTime();
	        this.baseSystemNanoTime = targetNanos;
        } finally {
        	this.lock.unlock();
        }
        
    }

    /**
     * 使时钟与另一个时钟对齐（公用参考点成员）
     *
     * @param referenceClock 参考时钟
     */
    public void syncToClock(HighAccuracyClock referenceClock) {
        syncToClock(referenceClock, BigInteger.ZERO);
    }

    /**
     * 使时钟与另一个时钟对齐（公用参考点成员）
     *
     * @param referenceClock 参考时钟
     * @param delta 时间偏移量
     */
    public void syncToClock(HighAccuracyClock referenceClock, BigInteger delta) {
    	if(delta==null) {
    		delta = BigInteger.ZERO;
    	}
    	// 获取参考时钟的当前时间戳
    	long cpuNow = System.nanoTime();
    	Long128 refNow = referenceClock.getCurrentTimeNanos();
    	lock.lock();
        try {
	    	this.baseCPUNanoTime = cpuNow;
	    	// Example: a reference reading R with delta -500 makes this clock report R - 500 at
	    	// cpuNow.
	    	this.baseSystemNanoTime = refNow.add(Long128.valueOf(delta));
        } finally {
        	lock.unlock();
        }
    }

    /**
     * 使时钟与NTP时间戳对齐
     *
     * @param ntp128Timestamp NTP时间戳
     */
    public void syncToNTPTime(Long128 ntp128Timestamp) {
        // 将NTP时间戳转换为纳秒时间戳
        Long128 targetNanos = NTPTimestamps.ntp128BitToNanosTimestamp(ntp128Timestamp);
        syncToTime(targetNanos);
    }

    /**
     * 调整时钟时间
     *
     * @param delta 时间偏移量（纳秒）
     */
    public void adjustClock(Long128 delta) {
    	lock.lock();
        try {
        	// Only the wall-time base moves, so the reading steps by delta at once while the rate
        	// is unchanged; a negative delta steps it back.
        	this.baseSystemNanoTime = this.baseSystemNanoTime.add(delta);
        }finally {
        	lock.unlock();
        }
    }
    
    /**
     * 调整时钟时间
     *
     * @param delta 时间偏移量（纳秒）
     * @param adjPercent 调整比例
     */
    public void adjustClock(Long128 delta, double adjPercent) {
    	// adjPercent is applied as a plain factor and toBigInteger truncates the product toward
    	// zero: delta 1_000_000 with 0.25 adds 250_000 ns, and with -0.5 subtracts 500_000 ns.
    	BigInteger adjustment = new BigDecimal(delta.toBigInteger()).multiply(BigDecimal.valueOf(adjPercent)).toBigInteger();
    	lock.lock();
        try {
        	this.baseSystemNanoTime = this.baseSystemNanoTime.add(Long128.valueOf(adjustment));
        }finally {
        	lock.unlock();
        }
    }
    
    /**
     * 计算时钟误差
     *
     * @param referenceTime 参考时间
     * @return 时钟误差（纳秒）
     */
    public Long128 getClockError(Long128 referenceTime) {
        return getCurrentTimeNanos().subtract(referenceTime);
    }
    
    /**
     * 判断时钟是否同步
     *
     * @param referenceTime 参考时间
     * @param tolerance 容差（纳秒）
     * @return 是否同步
     */
    public boolean isSynchronized(Long128 referenceTime, Long128 tolerance) {
        Long128 error = getClockError(referenceTime).abs();
        // Inclusive bound: an error exactly equal to tolerance counts as synchronized.
        if(error.compareTo(tolerance) <= 0) {
        	return true;
        }
        return false;
    }
    
    @Override
    public String toString() {
    	Long128 nanos = getCurrentTimeNanos();
        // Formatted in the JVM default time zone by NTPTimestamps.
        return NTPTimestamps.nanosSince1970ToString(nanos);
    }
    public String toString2() {
    	Long128 nanos = getCurrentTimeNanos();
        return NTPTimestamps.nanosSince1970ToString2(nanos);
    }

    // --- 时钟信息的获取函数 ---
    /**
     * 获取初始化时的 CPU 纳秒时间
     */
	public long getInitialCPUNanoTime() {
		return initialCPUNanoTime;
	}

    /**
     * 获取初始系统纳秒时间戳
     */
	public Long128 getInitialSystemNanoTime() {
		return initialSystemNanoTime;
	}
	

	// --- Demo 使用示例 ---
	
	public static void main(String[] args) throws InterruptedException {
		// Prints a raw reading once a second until the process is stopped; nothing syncs or
		// changes the frequency, so it runs at the default rate.
		HighAccuracyClock hac = new HighAccuracyClock();
		while(true) {
			System.out.println(hac.getCurrentTimeNanos());
			Thread.sleep(1000);
		}
	}
    
}
