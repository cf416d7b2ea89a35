/*
 * Each operation works directly on the hi and lo words with unsigned carry, borrow and shift
 * logic. BigInteger is used only for division, and for values outside the long range in
 * doubleValue and toString. fitsLong picks the fast long path, and valueOf(BigInteger) folds any
 * BigInteger result back into 128 bits. Every operation returns a new instance, this, or ZERO, and
 * never changes an existing one.
 */
package org.zenrovel.math;

import java.math.BigInteger;

/**
 * Immutable signed 128-bit two's-complement integer, held as two longs. Arithmetic wraps modulo
 * 2^128 the way long arithmetic wraps modulo 2^64 and never throws on overflow. Division
 * truncates toward zero and the remainder takes the dividend's sign, as in BigInteger; mod is
 * never negative. shiftRight is arithmetic (floor).
 */
public final class Long128 implements Comparable<Long128> {

	public static final Long128 ZERO = new Long128(0L, 0L);
	public static final Long128 ONE = new Long128(0L, 1L);

	/** Bits 64-127. */
	private final long hi;
	/** Bits 0-63. */
	private final long lo;

	/**
	 * Takes the 64 bits of value as an unsigned number, 0 to 2^64-1 (so -1L gives 2^64-1, a
	 * 64-bit mask). Use {@link #valueOf(long)} for the signed value.
	 */
	public Long128(long value) {
		this(0L, value);
	}

	private Long128(long hi, long lo) {
		this.hi = hi;
		this.lo = lo;
	}

	/** The signed value (sign-extended). */
	public static Long128 valueOf(long value) {
		return new Long128(value >> 63, value);
	}

	/** The low 128 bits of value, in two's complement. */
	public static Long128 valueOf(BigInteger value) {
		// shiftRight floors, so a negative value keeps its sign in the high word; longValue keeps
		// only the low 64 bits of each part.
		return new Long128(value.shiftRight(64).longValue(), value.longValue());
	}

	/**
	 * Parses a signed decimal number.
	 * 
	 * @throws NumberFormatException if the text is no number or does not fit in 128 bits
	 */
	public static Long128 valueOf(String decimal) {
		BigInteger b = new BigInteger(decimal);
		// bitLength leaves out the sign bit, so -2^127 (bitLength 127) passes while 2^127
		// (bitLength 128) is refused.
		if (b.bitLength() > 127)
			throw new NumberFormatException("out of the 128-bit range: " + decimal);
		return valueOf(b);
	}

	public Long128 add(Long128 v) {
		long l = lo + v.lo;
		// An unsigned sum smaller than an operand means the low word wrapped. For example lo =
		// 2^64-1 plus 1 gives l = 0, which is below lo, so a carry of 1 goes into hi.
		long carry = Long.compareUnsigned(l, lo) < 0 ? 1 : 0;
		return new Long128(hi + v.hi + carry, l);
	}

	public Long128 subtract(Long128 v) {
		long borrow = Long.compareUnsigned(lo, v.lo) < 0 ? 1 : 0;
		return new Long128(hi - v.hi - borrow, lo - v.lo);
	}

	public Long128 subtract(long v) {
		return subtract(valueOf(v));
	}

	/** The low 128 bits of the product. */
	public Long128 multiply(Long128 v) {
		// Of the full product only lo*v.lo, its unsigned high word, and the cross terms hi*v.lo
		// and lo*v.hi reach bits 0-127; hi*v.hi lies wholly above them and is dropped. Wrapping
		// makes the same formula right for signed values.
		long h = Math.unsignedMultiplyHigh(lo, v.lo) + hi * v.lo + lo * v.hi;
		return new Long128(h, lo * v.lo);
	}

	public Long128 multiply(long v) {
		return multiply(valueOf(v));
	}

	/**
	 * Quotient truncated toward zero; the most negative value divided by -1 wraps to itself.
	 * 
	 * @throws ArithmeticException if v is zero
	 */
	public Long128 divide(Long128 v) {
		// Long.MIN_VALUE / -1 is kept off the long path because long division would wrap it, while
		// the true quotient 2^63 fits in 128 bits and comes out of BigInteger. A zero divisor
		// throws ArithmeticException on either path.
		if (fitsLong() && v.fitsLong() && !(lo == Long.MIN_VALUE && v.lo == -1L))
			return valueOf(lo / v.lo);
		// The most negative value over -1 gives 2^127 here, which valueOf(BigInteger) wraps back
		// to the most negative value.
		return valueOf(toBigInteger().divide(v.toBigInteger()));
	}

	public Long128 divide(long v) {
		return divide(valueOf(v));
	}

	/** {quotient, remainder} as {@link BigInteger#divideAndRemainder(BigInteger)}. */
	public Long128[] divideAndRemainder(Long128 v) {
		if (fitsLong() && v.fitsLong() && !(lo == Long.MIN_VALUE && v.lo == -1L))
			return new Long128[] { valueOf(lo / v.lo), valueOf(lo % v.lo) };
		BigInteger[] qr = toBigInteger().divideAndRemainder(v.toBigInteger());
		return new Long128[] { valueOf(qr[0]), valueOf(qr[1]) };
	}

	/**
	 * The remainder in [0, m).
	 * 
	 * @throws ArithmeticException if m is not positive
	 */
	public Long128 mod(Long128 m) {
		if (m.signum() <= 0)
			throw new ArithmeticException("modulus not positive: " + m);
		Long128 r = divideAndRemainder(m)[1];
		// A negative remainder is moved up by one m, so -7 mod 3 has remainder -1 and returns 2.
		return r.signum() < 0 ? r.add(m) : r;
	}

	/** Wraps: the most negative value stays itself. */
	public Long128 negate() {
		return ZERO.subtract(this);
	}

	public Long128 abs() {
		return hi < 0 ? negate() : this;
	}

	public Long128 and(Long128 v) {
		return new Long128(hi & v.hi, lo & v.lo);
	}

	public Long128 or(Long128 v) {
		return new Long128(hi | v.hi, lo | v.lo);
	}

	/** Bits moved above bit 127 are lost. A negative n shifts right. */
	public Long128 shiftLeft(int n) {
		// n is widened before negating so that Integer.MIN_VALUE becomes a positive shift count
		// instead of staying negative.
		return n >= 0 ? shl(n) : shr(-(long) n);
	}

	/** Arithmetic shift (rounds toward negative infinity). A negative n shifts left. */
	public Long128 shiftRight(int n) {
		return n >= 0 ? shr(n) : shl(-(long) n);
	}

	private Long128 shl(long n) {
		// Java masks long shift counts to 6 bits, so lo >>> (64 - 0) would shift by 0 and smear lo
		// into hi. That is why zero returns early and counts of 64 and more take their own
		// branches.
		if (n == 0)
			return this;
		if (n >= 128)
			return ZERO;
		if (n >= 64)
			return new Long128(lo << (n - 64), 0L);
		return new Long128((hi << n) | (lo >>> (64 - n)), lo << n);
	}

	private Long128 shr(long n) {
		if (n == 0)
			return this;
		if (n >= 128)
			return new Long128(hi >> 63, hi >> 63);
		if (n >= 64)
			return new Long128(hi >> 63, hi >> (n - 64));
		return new Long128(hi >> n, (lo >>> n) | (hi << (64 - n)));
	}

	/**
	 * @throws ArithmeticException if n is not in 0-127
	 */
	public Long128 setBit(int n) {
		if (n < 0 || n > 127)
			throw new ArithmeticException("bit index out of range: " + n);
		return n < 64 ? new Long128(hi, lo | (1L << n)) : new Long128(hi | (1L << (n - 64)), lo);
	}

	/** Signed comparison. */
	@Override
	public int compareTo(Long128 o) {
		int c = Long.compare(hi, o.hi);
		// The high word carries the sign and is compared signed; the low word holds only magnitude
		// bits and is compared unsigned.
		return c != 0 ? c : Long.compareUnsigned(lo, o.lo);
	}

	public int signum() {
		if (hi < 0)
			return -1;
		return (hi == 0 && lo == 0) ? 0 : 1;
	}

	public Long128 max(Long128 v) {
		return compareTo(v) >= 0 ? this : v;
	}

	public Long128 min(Long128 v) {
		return compareTo(v) <= 0 ? this : v;
	}

	/** The low 64 bits, as a long (no range check, like a narrowing cast). */
	public long longValue() {
		return lo;
	}

	public double doubleValue() {
		return fitsLong() ? (double) lo : toBigInteger().doubleValue();
	}

	public BigInteger toBigInteger() {
		byte[] b = new byte[16];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (hi >>> (56 - 8 * i));
			b[8 + i] = (byte) (lo >>> (56 - 8 * i));
		}
		return new BigInteger(b);
	}

	/** True when the value is in the long range. */
	private boolean fitsLong() {
		// The value fits a long exactly when hi is nothing but the sign extension of lo, either
		// all zeros or all ones.
		return hi == (lo >> 63);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Long128))
			return false;
		Long128 v = (Long128) o;
		return hi == v.hi && lo == v.lo;
	}

	@Override
	public int hashCode() {
		return 31 * Long.hashCode(hi) + Long.hashCode(lo);
	}

	/** Signed decimal text. */
	@Override
	public String toString() {
		return fitsLong() ? Long.toString(lo) : toBigInteger().toString();
	}
}
