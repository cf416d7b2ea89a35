/*
 * Times single copy and allocation operations on byte arrays and ByteBuffers and prints each rate
 * in megabytes per second. Each method wraps System.nanoTime around either one copy or a loop of
 * 10000 allocations, and the allocation loops store every buffer in the shared static field un.
 */
package org.zenrovel.cloud.network.perf;

import java.nio.ByteBuffer;

import org.zenrovel.cloud.network.NetworkPacket;

public class MemcpyBenchmark {
	public static void testArrayCopySpeed(int size) {
		byte[] src = new byte[size];
		byte[] dst = new byte[size];

		long start = System.nanoTime();

		System.arraycopy(src, 0, dst, 0, size);

		long time = System.nanoTime() - start;

		// Bytes per nanosecond scaled to bytes per second: 1048576 bytes in 500000 ns gives
		// 2097152000, printed as 2000 MB/s.
		long speed = size * 1000000000L / time;
		System.out.println(speed / 1024 / 1024 + " MB/s");
	}

	public static void testByteBufferCopySpeed(int size) {
		ByteBuffer src = ByteBuffer.allocateDirect(size);
		ByteBuffer dst = ByteBuffer.allocateDirect(size);

		long start = System.nanoTime();

		// Copies the remaining bytes of dst into src, so the timed transfer runs between two
		// direct buffers of equal size.
		src.put(dst);

		long time = System.nanoTime() - start;

		long speed = size * 1000000000L / time;
		System.out.println(speed / 1024 / 1024 + " MB/s");
	}

	// Keeps allocated buffers reachable so the allocation is not optimized away
	public static Object un;

	public static void testDirectByteBufferAllocateSpeed(int size) {
		long start = System.nanoTime();

		for (int i = 0; i < 10000; i++) {
			ByteBuffer buffer = ByteBuffer.allocateDirect(size);
			un = buffer;
		}

		long time = System.nanoTime() - start;

		// The per-allocation rate is computed first and then multiplied by the 10000 allocations,
		// so 1024 bytes over 1000000 ns gives 1024000 times 10000.
		long speed = size * 1000000000L / time * 10000;
		System.out.println(speed / 1024 / 1024 + " MB/s");
	}

	public static void testByteBufferAllocateSpeed(int size) {
		long start = System.nanoTime();

		for (int i = 0; i < 10000; i++) {
			ByteBuffer buffer = ByteBuffer.allocate(size);
			un = buffer;
		}

		long time = System.nanoTime() - start;

		long speed = size * 1000000000L / time * 10000;
		System.out.println(speed / 1024 / 1024 + " MB/s");
	}

	public static void testByteBufferAllocatorSpeed(int size) {
		long start = System.nanoTime();

		for (int i = 0; i < 10000; i++) {
			ByteBuffer buffer = NetworkPacket.bufferAllocator.allocate(size);
			un = buffer;
		}

		long time = System.nanoTime() - start;

		long speed = size * 1000000000L / time * 10000;
		System.out.println(speed / 1024 / 1024 + " MB/s");
	}
}
