/*
 * Converts between nanosecond counts since 1970 and 128-bit NTP values. In these, the top 64 bits
 * hold whole seconds since 1900, with the highest 32 as the era, and the low 64 bits hold the
 * fraction, so a value is seconds times 2^64. It also cuts the 64-bit wire form (low 32 bits of
 * seconds and top 32 fraction bits) out of a 128-bit value and rebuilds one from an era. It can
 * infer the era of a received 64-bit stamp from a local 128-bit one. Formatting helpers render
 * nanoseconds as local date-time text.
 */
package org.zenrovel.cloud.clock;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.zenrovel.math.Long128;

/**
 * NTP时间戳工具类，提供NTP时间戳的解析、构建和转换功能。也提供一些时间差距（基于高位时间戳）计算功能
 */
public class NTPTimestamps {
	
    public static final Long128 NANOS_PER_SECOND = Long128.valueOf(1000000000L);
    /**
     * NTP_EPOCH_OFFSET_NS multiplies by NANOS_PER_SECOND while the class initializes, so these two
     * must stay declared above it.
     */
    public static final Long128 NANOS_PER_MILLIS = Long128.valueOf(1000000L);
    
    // NTP纪元从1900年1月1日开始，Unix时间戳从1970年1月1日开始
    // 从1900到1970年的秒数差
    public static final Long128 NTP_EPOCH_OFFSET_NS = Long128.valueOf(0x83AA7E80L)
    		.multiply(NANOS_PER_SECOND); 
    
    /**
     * TWO_POW_64 is one second in the 128-bit layout; TWO_POW_32 is one second in the 64-bit wire
     * form.
     */
    public static final Long128 TWO_POW_64 = Long128.ONE.shiftLeft(64);
    public static final Long128 TWO_POW_32 = Long128.ONE.shiftLeft(32);
    
    public static final Long128 MASK_32_BIT  = new Long128(0xFFFFFFFFL);
    public static final Long128 MASK_64_BIT  = new Long128(0xFFFFFFFFFFFFFFFFL);
    
    public static final Long128 SECONDS_PER_ERA = Long128.valueOf(0x100000000L); // 2^32 秒
    
    /**
     * 基于输入的本地时间戳，根据前后最邻近的原则把远程的长整型（64位无符号时间戳）推断为完整的128位时间戳。
     * @param remote64Bit
     * @param local128Bit
     */
    public static Long128 inferNtp64To128(long remote64Bit, Long128 local128Bit) {
    	// The signed long is read as unsigned first, so a stamp with its top bit set becomes a
    	// value in [2^63, 2^64) rather than a negative one.
    	return inferNtp64To128(toUnsignedLong128(remote64Bit), local128Bit);
    }
    
    /**
     * 基于输入的本地时间戳，根据前后最邻近的原则把远程的64位无符号时间戳推断为完整的128位时间戳。
     * @param remote64Bit
     * @param local128Bit
     */
    public static Long128 inferNtp64To128(Long128 remote64Bit, Long128 local128Bit) {
        Long128 localEra = getEraNumber(local128Bit);
        Long128 local64Bit = getNtp64Timestamp(local128Bit);
        Long128 difference = remote64Bit.subtract(local64Bit);
        
        // 假设时间差不会超过一个纪元周期的一半, 超过的话则需要应用最邻近原则，调整时代号
        Long128 halfEra = Long128.valueOf(Long.MAX_VALUE); 
        Long128 remoteEra;
        // Example: the local stamp is in era 5 with a 64-bit part of 10, just past rollover, and
        // the remote part is 2^64 - 10. The difference is about 2^64 - 20, above half an era, so
        // the remote stamp is placed in era 4.
        if (difference.compareTo(halfEra) > 0) {
            remoteEra = localEra.subtract(Long128.ONE);
        } else if (difference.compareTo(halfEra.negate()) < 0) {
            remoteEra = localEra.add(Long128.ONE);
        } else {
            remoteEra = localEra;
        }
        return ntp64To128(remote64Bit, remoteEra);
    }
    
    
    /**
     * 将NANOS时间戳解析为NTP bit128的时间戳
     * @param nanosSince1970 纳秒时间戳
     */
    public static Long128 nanosToNtp128BitTimestamp(Long128 nanosSince1970 ) {
        // 转换为从1900年开始的纳秒数
        Long128 totalNanosFrom1900 =  nanosSince1970.add(NTP_EPOCH_OFFSET_NS);
        // Adds the 1900-to-1970 offset first so the count starts at the NTP epoch, then scales
        // with a multiply by TWO_POW_N64_PER_NANOS and a right shift of 16, with no division.
        return totalNanosFrom1900.multiply(TWO_POW_N64_PER_NANOS).shiftRight(16);
    }

    /**
     * 提取NANOS时间戳
     * @param ntp128Timestamp 高精度整数解析的NTP时间戳对象
     */
    public static Long128 ntp128BitToNanosTimestamp(Long128 ntp128Timestamp ) {
        // 转换为从1900年开始的纳秒数
        Long128 totalNanosFrom1900 =  ntp128Timestamp.multiply(NANOS_PER_SECOND).divide(TWO_POW_64);
        // Multiplying before dividing by 2^64 keeps the sub-second bits: half a second, 2^63,
        // becomes 500_000_000 ns instead of 0.
        return totalNanosFrom1900.subtract(NTP_EPOCH_OFFSET_NS);
    }
    
    /**
     * 将纳秒时间间隔转换为NTP 128位时间间隔
     * @param nanos
     */
    public static Long128 nanosToNtp128BitTimeInterval(Long128 nanos) {
        // No epoch offset is applied, so this suits durations: 1_000_000_000 ns becomes 2^64.
        return nanos.multiply(TWO_POW_64).divide(NANOS_PER_SECOND);
    }
    
    /**
     * 将NTP 128位时间间隔转换为纳秒时间间隔
     * @param ntp128Timestamp
     */
    public static Long128 ntp128BitToNanosInterval(Long128 ntp128Timestamp) {
        Long128 totalNanosFrom1900 =  ntp128Timestamp.multiply(NANOS_PER_SECOND).divide(TWO_POW_64);
        return totalNanosFrom1900;
    }

	
	/**
	 * 截取128位时间戳中间的64bit（秒的低32bit和小数的高32bit）
	 * @param ntp128Timestamp
	 */
	public static Long128	ntp128To64(Long128 ntp128Timestamp) {
		// Example: a value built as era E, seconds S, upper fraction F1 and lower fraction F2
		// yields (S << 32) | F1.
		return ntp128Timestamp.shiftRight(32).and(MASK_64_BIT);
	}

	/**
	 * 实际上舍弃了NTP标准中的32bit代数
	 * @param ntp64Timestamp
	 */
	public static Long128	ntp64To128(Long128 ntp64Timestamp) {
		// The stamp goes back into the middle with era 0 and the lowest 32 fraction bits zero, so
		// ntp128To64 followed by this loses both.
		return ntp64Timestamp.and(MASK_64_BIT).shiftLeft(32);
	}
	
	/**
	 * 构造标准NTP时间戳8字节无符号64bit时间戳转为128时间戳，等效与带了具体的代。
	 * @param ntp64Timestamp
	 * @param eraNumber 代
	 */
	public static Long128 ntp64To128(Long128 ntp64Timestamp, Long128 eraNumber) {
		// Example: era 1 and stamp (S << 32) | F give (1 << 96) | (S << 64) | (F << 32).
		return eraNumber.and(MASK_32_BIT).shiftLeft(96).or(ntp64Timestamp.and(MASK_64_BIT).shiftLeft(32));
	}
	
	/**
	 * 获取最高32bit的NTP时间的代
	 * @param ntp128Timestamp
	 */
	public static Long128 getEraNumber(Long128 ntp128Timestamp) {
		return ntp128Timestamp.shiftRight(96).and(MASK_32_BIT);
	}
	
	/**
	 * 获取中间的64bit（秒的低32bit和小数的高32bit）
	 * @param ntp128Timestamp
	 */
	public static Long128 getNtp64Timestamp(Long128 ntp128Timestamp) {
		return ntp128Timestamp.shiftRight(32).and(MASK_64_BIT);
	}
	
	/**
	 * 获取低32bit
	 * @param ntp128Timestamp
	 */
	public static Long128 getFraction(Long128 ntp128Timestamp) {
		// These are the lowest 32 of the 64 fraction bits, the part that ntp128To64 discards.
		return ntp128Timestamp.and(MASK_32_BIT);
	}

    /**
     * 转换为 Unix 时间戳（纳秒精度）
     */
    public static Long128 toNanosSince1970(long unixTimeMillis, long nanosOffset) {
    	// 组合毫秒和纳秒部分
        return Long128.valueOf(unixTimeMillis)
        		.multiply(NANOS_PER_MILLIS)
        		.add(Long128.valueOf(nanosOffset)); // 加上纳秒偏移量
    }
    
    /**
     * 从 Unix 时间戳（纳秒精度）解析为毫秒和纳秒
     */
    public static long[] toMillisAndNanos(Long128 nanosSince1970) {
    	// Example: 1_500_000_123 ns gives [1500, 123].
    	Long128[] millisAndNanos = nanosSince1970.divideAndRemainder(NANOS_PER_MILLIS);
        return new long[] { millisAndNanos[0].longValue(),  millisAndNanos[1].longValue() };
    }
    
    /**
     * 计算两个时间戳的差值（纳秒级）
     */
	public static Long128 calculateTimeDifference(Long128 timestamp1, Long128 timestamp2) {
        // Both arguments use the seconds-times-2^64 layout, and a later timestamp2 gives a
        // positive result. Example: a difference of 2^63 gives 500_000_000 ns.
        Long128 diff = timestamp2.subtract(timestamp1);
        return diff.multiply(NANOS_PER_SECOND).divide(TWO_POW_64);
    }
	
	/**
     * 从NTP 64位时间戳（无代数）中解析整数秒和小数部分
     */
	public static Long128[] parseNtp64Timestamp(Long128 ntp64Timestamp) {
    	// 高32位表示秒
    	Long128 seconds = (ntp64Timestamp.shiftRight(32)).and(MASK_32_BIT); 
        // 低32位表示小数部分
    	Long128 fraction = ntp64Timestamp.and(MASK_32_BIT);
        
        return new Long128[] { seconds, fraction };
    }
    
	/**
     * 从整数秒和小数部分构建NTP 64位时间戳（无代数）
     */
	public static Long128 buildNtp64Timestamp(Long128 seconds, Long128 fraction) {
		Long128 ntpSeconds = seconds.and(MASK_32_BIT).shiftLeft(32);
        // Inverse of parseNtp64Timestamp: seconds 3 and fraction 2^31 give (3 << 32) | 2^31, three
        // and a half seconds, and parsing that returns [3, 2^31].
        return ntpSeconds.or(fraction.and(MASK_32_BIT));
    }
    
	private static final Long128 TWO_POW_N64_PER_NANOS = Long128.valueOf("1208925819614629");
    
    // 提供两种格式化方式
    private static final DateTimeFormatter DEFAULT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter DETAILED_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.n");
	
    /**
     * 将自 1970 年以来的纳秒时间戳转换为可读字符串
     * @param nanos 自1970年1月1日以来的纳秒时间戳
     * @return 格式化的时间字符串（yyyy-MM-dd HH:mm:ss.SSS 后接6位毫秒以下的纳秒数）
     */
    public static String nanosSince1970ToString(Long128 nanos) {
        // 将纳秒转换为毫秒
        Long128 millis = nanos.divide(Long128.valueOf(1_000_000L));
        
        // 获取毫秒以下的纳秒部分用于显示
        Long128 nanosPart = nanos.mod(Long128.valueOf(1_000_000L));
        
        // 创建Instant对象，然后转换为本地时间
        Instant instant = Instant.ofEpochMilli(millis.longValue());
        // Uses the JVM default time zone, so hosts in different zones print different text.
        // Example: 1_000_001_234_567 ns gives millis 1_000_001, shown with .001, then .234567 for
        // the remaining nanoseconds.
        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        
        // 格式化输出
        return String.format("%s.%06d", 
                             DEFAULT_FORMATTER.format(dateTime),
                             nanosPart.longValue());
    }
    
    /**
     * 将自 1970 年以来的纳秒时间戳转换为可读字符串
     * @param nanos 自1970年1月1日以来的纳秒时间戳
     * @return 格式化的时间字符串（yyyy-MM-dd HH:mm:ss.SSS）
     */
    public static String nanosSince1970ToString2(Long128 nanos) {
        // 将纳秒转换为毫秒
        Long128 millis = nanos.divide(Long128.valueOf(1_000_000L));
        
        // 创建Instant对象，然后转换为本地时间
        Instant instant = Instant.ofEpochMilli(millis.longValue());
        // Same zone conversion as nanosSince1970ToString, but the nanoseconds below a millisecond
        // are dropped.
        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        
        // 格式化输出
        return DEFAULT_FORMATTER.format(dateTime);
    }

    /**
     * 将NTP 128位时间戳转换为可读字符串
     * @param ntp128Timestamp NTP 128位时间戳
     * @return 格式化的时间字符串
     */
    public static String ntp128ToString(Long128 ntp128Timestamp) {
        // 先转换为纳秒时间戳
        Long128 nanosSince1970 = ntp128BitToNanosTimestamp(ntp128Timestamp);
        // 再转换为可读字符串
        return nanosSince1970ToString(nanosSince1970);
    }
    
    /**
     * 将NTP 64位时间戳转换为可读字符串. 自动扩展到标准的128 NTP时间戳。
     * @param ntp64Timestamp NTP 64位时间戳
     * @return 格式化的时间字符串
     */
    public static String ntp64ToString(Long128 ntp64Timestamp) {
        // NTP 64位时间戳的高32位是秒，低32位是小数部分
        // 需要先转换为128位NTP时间戳（代数为0）
        Long128 nanosSince1970 = ntp128BitToNanosTimestamp(ntp64To128(ntp64Timestamp));
        // 再转换为可读字符串
        return nanosSince1970ToString(nanosSince1970);
    }
    
    /**
     * 将无符号 64 位长整型转换为 128 位长整型
     */
    public static Long128 toUnsignedLong128(long unsignedLong) {
        // 如果是正数，正常转换
        if (unsignedLong >= 0) {
            // A non-negative long fits as it is. A negative one has bit 63 set, so clearing that
            // bit and setting bit 63 in the 128-bit value gives its unsigned reading; for example,
            // -1 becomes 2^64 - 1.
            return Long128.valueOf(unsignedLong);
        }
        // 处理大于Long类型最大值的无符号64位整数
        // 1. 先去除最高位
        // 2. 再把第63位置为1，得到对应的非负128位数值
        return Long128.valueOf(unsignedLong & 0x7FFFFFFFFFFFFFFFL)
                      .setBit(63);
    }
    
    
    
}
