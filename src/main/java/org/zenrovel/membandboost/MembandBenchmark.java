/*
 * Every timing goes through print, which repeats a Runnable for a fixed interval and turns the
 * count into a byte rate. The copy tests run for a small and a large block and the allocation
 * tests for 64KiB. The MemcpyBenchmark calls follow labels written with System.out.print, which
 * adds no line break.
 */
package org.zenrovel.membandboost;

import java.nio.ByteBuffer;
import java.util.Locale;

import org.zenrovel.cloud.network.klalb.KLALBUtils;
import org.zenrovel.cloud.network.perf.MemcpyBenchmark;

/**
 * Memory-bandwidth figures: sustained copy rates (arraycopy, heap and direct ByteBuffer) and
 * allocation rates of MembandBoost against {@code new byte[]}, then MemcpyBenchmark's one-shot
 * tests. Runs for about two seconds and returns.
 */
public class MembandBenchmark {

	/** Time spent on each sustained measurement, in nanoseconds. */
	private static final long RUN_NANOS = 150_000_000L;

	/** Keeps results reachable so the work is not optimized away. */
	public static volatile Object sink;

	public static void main(String[] args) {
		System.out.println("Memory bandwidth benchmark");
		for (int size : new int[] { 64 * 1024, 16 * 1024 * 1024 }) {
			byte[] src = new byte[size];
			byte[] dst = new byte[size];
			ByteBuffer hsrc = ByteBuffer.wrap(src), hdst = ByteBuffer.wrap(dst);
			ByteBuffer dsrc = ByteBuffer.allocateDirect(size), ddst = ByteBuffer.allocateDirect(size);
			String block = KLALBUtils.convertIBUint(size);
			print("arraycopy " + block, size, () -> System.arraycopy(src, 0, dst, 0, size));
			// clear resets position and limit before each put. put(ByteBuffer) advances both
			// buffers' positions, so without it a second put would copy nothing.
			print("heap ByteBuffer copy " + block, size, () -> hdst.clear().put(hsrc.clear()));
			print("direct ByteBuffer copy " + block, size, () -> ddst.clear().put(dsrc.clear()));
			print("direct to heap copy " + block, size, () -> hdst.clear().put(dsrc.clear()));
		}
		int size = 64 * 1024;
		print("new byte[] allocate 64KiB", size, () -> sink = new byte[size]);
		print("MembandBoost allocate 64KiB", size, () -> sink = MembandBoost.allocateUninitializedArray(size));
		for (int s : new int[] { 1024 * 1024, 16 * 1024 * 1024 }) {
			System.out.print("one-shot arraycopy " + KLALBUtils.convertIBUint(s) + ": ");
			MemcpyBenchmark.testArrayCopySpeed(s);
		}
		System.out.print("packet allocator 64KiB x10000: ");
		MemcpyBenchmark.testByteBufferAllocatorSpeed(size);
	}

	/**
	 * Repeats op for RUN_NANOS and prints the bytes per second it moved.
	 */
	private static void print(String name, int bytesPerOp, Runnable op) {
		long ops = 0;
		long start = System.nanoTime();
		long elapsed;
		do {
			// Calls come in batches of 16 so nanoTime is read once per 16 operations, not after
			// each one.
			for (int i = 0; i < 16; i++) {
				op.run();
			}
			ops += 16;
			elapsed = System.nanoTime() - start;
		} while (elapsed < RUN_NANOS);
		// Computed in double so that ops times bytesPerOp cannot overflow a long. For example 2400
		// ops of 65536 bytes in 0.15 s give 157286400 / 0.15 = 1048576000 bytes per second.
		long rate = (long) (ops * (double) bytesPerOp * 1e9 / elapsed);
		System.out.println(String.format(Locale.ROOT, "%-32s %s/s  (%d ops)", name,
				KLALBUtils.convertIBUint(rate), ops));
	}
}
