/*
 * Checks Long128 as a signed 128-bit two's-complement integer against BigInteger and against the
 * NTPTimestamps conversions built on it. wrap gives the reference value for results that overflow,
 * and MIN and MAX are the ends of the range. The tests cover signed and unsigned construction,
 * wrapping arithmetic, truncating division with a non-negative mod, arithmetic shifts, bit
 * operations and decimal text.
 */
package org.zenrovel.math;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.clock.NTPTimestamps;

class Long128Test {

	private static final BigInteger TWO_128 = BigInteger.ONE.shiftLeft(128);
	/**
	 * 1 << 127 minus 1 gives 2^127 − 1, and 1 << 127 alone sets only the sign bit, so it is
	 * −2^127.
	 */
	private static final Long128 MAX = Long128.ONE.shiftLeft(127).subtract(Long128.ONE);
	private static final Long128 MIN = Long128.ONE.shiftLeft(127);

	/** The low 128 bits of b, read as signed: what a wrapping 128-bit result must equal. */
	private static BigInteger wrap(BigInteger b) {
		BigInteger r = b.mod(TWO_128);
		// For example, 2^127 has bit 127 set and becomes 2^127 − 2^128 = −2^127.
		return r.testBit(127) ? r.subtract(TWO_128) : r;
	}

	@Test
	void ntpConversionsRoundTripAndInferTheEra() {
		// nanos since 1970 -> 128-bit NTP -> nanos, as HighAccuracyClock and NTPContext use them;
		// the factor floor(2^80/1e9) makes the trip lose about 0.6 us today
		Long128 nanos = Long128.valueOf(1_797_296_844_769_002_549L);
		Long128 back = NTPTimestamps.ntp128BitToNanosTimestamp(NTPTimestamps.nanosToNtp128BitTimestamp(nanos));
		// The round trip rounds down, so back must not exceed nanos and may fall short by under
		// 1000 ns.
		assertTrue(nanos.subtract(back).compareTo(Long128.valueOf(1000L)) < 0 && back.compareTo(nanos) <= 0, back.toString());
		// a remote 64-bit stamp just before the era boundary, seen from just after it, is era 0
		Long128 local = NTPTimestamps.ntp64To128(Long128.valueOf(10), Long128.ONE);
		// −10 read as unsigned 64 bits is 2^64 − 10, just below the point where the 64-bit stamp
		// wraps.
		Long128 remote = NTPTimestamps.inferNtp64To128(-10L, local);
		assertEquals(Long128.ZERO, NTPTimestamps.getEraNumber(remote));
		// The low 64 bits keep the unsigned reading of −10.
		assertEquals(NTPTimestamps.toUnsignedLong128(-10L), NTPTimestamps.getNtp64Timestamp(remote));
	}

	@Test
	void signAndConversions() {
		// valueOf sign-extends; the constructor takes the long's bits as unsigned
		assertEquals(-1, Long128.valueOf(-1L).signum());
		assertEquals(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE), new Long128(-1L).toBigInteger());
		// −2^63 + 2^64 = 2^63.
		assertEquals(Long128.ONE.shiftLeft(63), Long128.valueOf(Long.MIN_VALUE).add(Long128.ONE.shiftLeft(64)));
		// compare, min and max are signed across the 64-bit halves
		assertTrue(Long128.valueOf(-1L).compareTo(new Long128(-1L)) < 0);
		assertTrue(MIN.compareTo(MAX) < 0);
		assertEquals(MIN, MAX.min(MIN));
		assertEquals(MAX, MIN.max(MAX));
		// longValue keeps the low 64 bits; BigInteger values keep their low 128 bits
		assertEquals(Long.MIN_VALUE, Long128.ONE.shiftLeft(63).longValue());
		assertEquals(MIN, Long128.valueOf(BigInteger.ONE.shiftLeft(127)));
		assertEquals(Long128.valueOf(-5L), Long128.valueOf(BigInteger.valueOf(-5).subtract(TWO_128)));
		// 2^100 is exact as a double.
		assertEquals(Math.pow(2, 100), Long128.ONE.shiftLeft(100).doubleValue());
		// Equal values give equal hashes whichever way they were built.
		assertEquals(Long128.valueOf(7L).hashCode(), new Long128(7L).hashCode());
	}

	@Test
	void arithmeticWrapsInsteadOfThrowing() {
		assertEquals(MIN, MAX.add(Long128.ONE));
		assertEquals(MAX, MIN.subtract(1L));
		// As with long, negating MIN overflows back to MIN.
		assertEquals(MIN, MIN.negate());
		assertEquals(MIN, MIN.abs());
		// carry and borrow between the halves
		assertEquals(Long128.ONE.shiftLeft(64), new Long128(-1L).add(Long128.ONE));
		assertEquals(new Long128(-1L), Long128.ONE.shiftLeft(64).subtract(Long128.ONE));
		// a 96-bit NTP stamp times a 47-bit offset is 143 bits (NTPContext.getCurrentSelfDispersion128)
		BigInteger a = new BigInteger("3f1e2d3c4b5a69788796a5b4", 16);
		BigInteger b = new BigInteger("-53e2d6238da3", 16);
		assertEquals(wrap(a.multiply(b)), Long128.valueOf(a).multiply(Long128.valueOf(b)).toBigInteger());
		assertEquals(wrap(a.multiply(a)), Long128.valueOf(a).multiply(Long128.valueOf(a)).toBigInteger());
		assertEquals(Long128.valueOf(-3_000_000_000L), Long128.valueOf(-3L).multiply(1_000_000_000L));
	}

	@Test
	void divideTruncatesAndModIsNonNegative() {
		Long128 m7 = Long128.valueOf(-7L);
		Long128 two = Long128.valueOf(2L);
		// −7 / 2 truncates toward zero to −3. The remainder −1 keeps the dividend's sign, while
		// mod gives 1.
		assertEquals(Long128.valueOf(-3L), m7.divide(two));
		Long128[] qr = m7.divideAndRemainder(two);
		assertEquals(Long128.valueOf(-3L), qr[0]);
		assertEquals(Long128.valueOf(-1L), qr[1]);
		assertEquals(Long128.ONE, m7.mod(two));
		assertEquals(Long128.valueOf(100L), Long128.valueOf(2000L).divide(20L));
		// beyond the long range
		BigInteger big = new BigInteger("-123456789012345678901234567890123");
		BigInteger d = new BigInteger("98765432109876543");
		BigInteger[] e = big.divideAndRemainder(d);
		Long128[] r = Long128.valueOf(big).divideAndRemainder(Long128.valueOf(d));
		assertEquals(e[0], r[0].toBigInteger());
		assertEquals(e[1], r[1].toBigInteger());
		assertEquals(big.mod(d), Long128.valueOf(big).mod(Long128.valueOf(d)).toBigInteger());
		// −2^63 / −1 = 2^63, which fits in 128 bits although it would overflow a long; MIN / −1
		// wraps to MIN.
		assertEquals(Long128.ONE.shiftLeft(63), Long128.valueOf(Long.MIN_VALUE).divide(-1L));
		assertEquals(MIN, MIN.divide(Long128.valueOf(-1L)));
		assertThrows(ArithmeticException.class, () -> Long128.ONE.divide(Long128.ZERO));
		// As with BigInteger.mod, a negative divisor throws.
		assertThrows(ArithmeticException.class, () -> Long128.ONE.mod(Long128.valueOf(-2L)));
	}

	@Test
	void shiftsAndBits() {
		// shiftRight is arithmetic, in each of its branches
		assertEquals(Long128.valueOf(-3L), Long128.valueOf(-5L).shiftRight(1));
		assertEquals(Long128.valueOf(-1L), Long128.valueOf(-5L).shiftRight(70));
		assertEquals(Long128.valueOf(-1L), MIN.shiftRight(200));
		// MAX >> 96 leaves 31 ones, 0x7FFFFFFF.
		assertEquals(Long128.valueOf(0x7FFFFFFFL), MAX.shiftRight(96));
		assertEquals(Long128.ONE.shiftLeft(70), Long128.ONE.shiftLeft(100).shiftRight(30));
		// bits shifted above bit 127 are lost: an era of 0xFFFFFFFF at bit 96 is negative
		Long128 era = Long128.valueOf(0xFFFFFFFFL).shiftLeft(96);
		assertEquals(-1, era.signum());
		assertEquals(BigInteger.valueOf(0xFFFFFFFFL), era.shiftRight(96).and(Long128.valueOf(0xFFFFFFFFL)).toBigInteger());
		// Unlike long, whose shift count is taken mod 64, a shift of 128 clears every bit.
		assertEquals(Long128.ZERO, Long128.ONE.shiftLeft(128));
		assertEquals(wrap(BigInteger.valueOf(0x1234_5678_9ABC_DEF0L).shiftLeft(40)),
				Long128.valueOf(0x1234_5678_9ABC_DEF0L).shiftLeft(40).toBigInteger());
		assertEquals(Long128.ONE.shiftLeft(63), Long128.ZERO.setBit(63));
		assertEquals(MIN, Long128.ZERO.setBit(127));
		assertEquals(Long128.ONE.shiftLeft(64).or(Long128.ONE), Long128.valueOf(-1L).and(Long128.ONE.shiftLeft(64).or(Long128.ONE)));
	}

	@Test
	void decimalText() {
		assertEquals("-170141183460469231731687303715884105728", MIN.toString());
		assertEquals("170141183460469231731687303715884105727", MAX.toString());
		assertEquals("-42", Long128.valueOf(-42L).toString());
		// floor(2^80 / 1e9) = 1208925819614629, the factor named in the NTP test.
		assertEquals(Long128.ONE.shiftLeft(80).divide(Long128.valueOf(1_000_000_000L)), Long128.valueOf("1208925819614629"));
		assertEquals(MIN, Long128.valueOf(MIN.toString()));
		// This is MAX + 1, one past the range, so parsing it must throw.
		assertThrows(NumberFormatException.class, () -> Long128.valueOf("170141183460469231731687303715884105728"));
	}
}
