/*
 * Checks NTPTimestamps conversions between nanoseconds since 1970 and 128-bit NTP values that
 * carry an era number, and between those and the 64-bit seconds-and-fraction wire form. The first
 * test sends a stamp just past the first rollover out as 64 bits, then infers its era back from a
 * local time still in era 0. The second splits and rejoins seconds and the 32-bit fraction, and
 * reads the fraction straight from a 128-bit value.
 */
package org.zenrovel.cloud.clock;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.zenrovel.math.Long128;

class NTPTimestampsTest {

	/** 2036-02-07T06:28:16Z, where NTP era 1 begins, in nanoseconds since 1970. */
	private static final long ERA1_NANOS = (0x100000000L - 0x83AA7E80L) * 1_000_000_000L;

	/** About 4 us: the conversion factor floor(2^80/1e9) loses that much around 2036. */
	private static final Long128 TOLERANCE = Long128.valueOf(4_000L);

	@Test
	void timeAfterTheEraBoundaryGoesOutAs64BitsAndComesBackInEra1() {
		// ERA1_NANOS is 2^32 NTP seconds minus the 0x83AA7E80 seconds that 1970 carries, in
		// nanoseconds; the product fits in a long, and half a second is added here.
		Long128 nanos = Long128.valueOf(ERA1_NANOS + 500_000_000L);
		Long128 ntp = NTPTimestamps.nanosToNtp128BitTimestamp(nanos);
		// The era is the count of whole 2^32-second spans, so half a second past the first
		// rollover is era 1.
		assertEquals(Long128.ONE, NTPTimestamps.getEraNumber(ntp));
		// on the wire only seconds 0 and a half-second fraction are left
		Long128 wire = NTPTimestamps.ntp128To64(ntp);
		assertEquals(0L, wire.longValue() >>> 32);
		// seen from era 0, one second before the boundary, the stamp is put in era 1
		Long128 local = NTPTimestamps.nanosToNtp128BitTimestamp(Long128.valueOf(ERA1_NANOS - 1_000_000_000L));
		assertEquals(Long128.ZERO, NTPTimestamps.getEraNumber(local));
		Long128 back = NTPTimestamps.ntp128BitToNanosTimestamp(NTPTimestamps.inferNtp64To128(wire.longValue(), local));
		// The round trip may lose a few microseconds to the conversion factor, so the check allows
		// a difference of under TOLERANCE, 4000 ns, and prints the value got back on failure.
		assertTrue(nanos.subtract(back).abs().compareTo(TOLERANCE) < 0, back.toString());
	}

	@Test
	void fractionIsTheLow32BitsOfA64BitStamp() {
		// the example of parseNtp64Timestamp: 1 s and a half
		Long128[] sf = NTPTimestamps.parseNtp64Timestamp(Long128.valueOf(0x0000000180000000L));
		assertEquals(Long128.ONE, sf[0]);
		assertEquals(Long128.valueOf(0x80000000L), sf[1]);
		// Joining the two parts must give back exactly the 64-bit value they were split from.
		assertEquals(Long128.valueOf(0x0000000180000000L), NTPTimestamps.buildNtp64Timestamp(sf[0], sf[1]));
		// half a second after 1970 carries seconds 0x83AA7E80 and a fraction within 1 us (4295) of 2^31
		Long128 ntp = NTPTimestamps.nanosToNtp128BitTimestamp(Long128.valueOf(500_000_000L));
		sf = NTPTimestamps.parseNtp64Timestamp(NTPTimestamps.ntp128To64(ntp));
		assertEquals(Long128.valueOf(0x83AA7E80L), sf[0]);
		// One fraction unit is 2^-32 s, so 1 us is 2^32 / 10^6, about 4295 units.
		assertTrue(Math.abs(sf[1].longValue() - 0x80000000L) < 4295, sf[1].toString());
		// below the 64-bit stamp: the low 32 bits of the 128-bit value
		assertEquals(Long128.valueOf(0x1234L), NTPTimestamps.getFraction(ntp.shiftRight(32).shiftLeft(32).add(Long128.valueOf(0x1234L))));
	}
}
