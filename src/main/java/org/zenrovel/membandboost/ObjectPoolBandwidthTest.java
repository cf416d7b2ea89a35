/*
 * Each case passes run four lambdas: borrow a buffer, fill it, read one byte, and give it back.
 * Producer threads loop borrow, fill and offer until a shared flag clears. Meanwhile the calling
 * thread polls, reads and returns buffers until the deadline, then clears the flag and joins the
 * producers. Each case builds its own queue and flag.
 */
package org.zenrovel.membandboost;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jctools.queues.MpscArrayQueue;
import org.zenrovel.cloud.network.ByteArrayPool;
import org.zenrovel.cloud.network.ByteBufferPool;
import org.zenrovel.cloud.network.klalb.KLALBUtils;

/**
 * Throughput of packet buffers passed from producers to one consumer through a jctools
 * MpscArrayQueue: each producer borrows a buffer, fills it and queues it; the consumer reads it and
 * gives it back. Compares the project's pools with plain allocation. Runs for about two seconds and
 * returns.
 */
public class ObjectPoolBandwidthTest {

	private static final int BUFFER_SIZE = 64 * 1024;
	private static final long RUN_MILLIS = 400;

	/** Keeps what the consumer read, so the reads are not optimized away. */
	public static volatile int sink;

	public static void main(String[] args) {
		// Leaves a processor for the consumer and caps producers at three: 8 processors give 3, 2
		// give 1, and 1 still gives 1.
		int producers = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() - 1));
		System.out.println("Buffer queue benchmark: " + producers + " producer(s), 1 consumer, "
				+ KLALBUtils.convertIBUint(BUFFER_SIZE) + " buffers");
		byte[] data = new byte[BUFFER_SIZE];

		ByteArrayPool arrays = new ByteArrayPool(1024, BUFFER_SIZE);
		run("ByteArrayPool", producers, arrays::borrow, b -> System.arraycopy(data, 0, b, 0, b.length),
				b -> b[b.length - 1], arrays::back);
		run("new byte[]", producers, () -> new byte[BUFFER_SIZE], b -> System.arraycopy(data, 0, b, 0, b.length),
				b -> b[b.length - 1], b -> {
				});
		run("MembandBoost", producers, () -> MembandBoost.allocateUninitializedArray(BUFFER_SIZE),
				b -> System.arraycopy(data, 0, b, 0, b.length), b -> b[b.length - 1], b -> {
				});
		ByteBufferPool heap = new ByteBufferPool(1024, BUFFER_SIZE, false);
		run("ByteBufferPool heap", producers, heap::borrow, b -> b.clear().put(data), b -> b.get(BUFFER_SIZE - 1),
				heap::back);
		ByteBufferPool direct = new ByteBufferPool(1024, BUFFER_SIZE, true);
		run("ByteBufferPool direct", producers, direct::borrow, b -> b.clear().put(data),
				b -> b.get(BUFFER_SIZE - 1), direct::back);
	}

	/**
	 * Returns a primitive byte, so reading does not box the way a Function returning Byte would.
	 */
	private interface Reader<T> {
		byte read(T buffer);
	}

	/**
	 * Runs the producers and the consumer for RUN_MILLIS, then prints buffers per second and
	 * bytes per second delivered to the consumer.
	 */
	private static <T> void run(String name, int producers, Supplier<T> borrow, Consumer<T> fill,
			Reader<T> read, Consumer<T> back) {
		MpscArrayQueue<T> queue = new MpscArrayQueue<>(1024);
		AtomicBoolean running = new AtomicBoolean(true);
		Thread[] threads = new Thread[producers];
		for (int i = 0; i < producers; i++) {
			threads[i] = new Thread(() -> {
				while (running.get()) {
					T b = borrow.get();
					fill.accept(b);
					// The queue holds at most 1024 buffers, so offer fails when the consumer lags.
					// The producer spins but checks the flag, so it can quit once the run is over.
					while (!queue.offer(b)) {
						if (!running.get()) {
							return;
						}
						Thread.onSpinWait();
					}
				}
			}, "ObjectPoolBandwidthTest producer " + i);
			// As daemon threads they cannot keep the JVM alive if one is still stuck after its
			// one-second join.
			threads[i].setDaemon(true);
			threads[i].start();
		}
		long consumed = 0;
		int check = 0;
		long start = System.nanoTime();
		long end = start + RUN_MILLIS * 1_000_000L;
		while (System.nanoTime() < end) {
			T b = queue.poll();
			if (b == null) {
				Thread.onSpinWait();
				continue;
			}
			// Each buffer's last byte is summed into check, which is published to sink at the end,
			// so every read is observable.
			check += read.read(b);
			back.accept(b);
			consumed++;
		}
		// Elapsed time is taken before the producers are told to stop, so shutdown and joining are
		// not counted.
		long elapsed = System.nanoTime() - start;
		running.set(false);
		for (Thread t : threads) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// An interrupted join returns with the interrupt flag restored and prints nothing
				// for this case.
				return;
			}
		}
		sink = check;
		// For example 40000 buffers in 0.4 s give 100000 buffers per second; times 65536 bytes
		// that is 6553600000 bytes per second.
		double perSecond = consumed * 1e9 / elapsed;
		System.out.println(String.format(Locale.ROOT, "%-22s %12.0f buffers/s  %s/s", name, perSecond,
				KLALBUtils.convertIBUint((long) (perSecond * BUFFER_SIZE))));
	}
}
