/*
 * Keeps a per-thread timestamp and yields only when enough time has passed since the last yield,
 * so yieldCheckpoint is cheap to call on every pass of a hot loop.
 */
package org.zenrovel.concurrent;

/**
 * Cooperative yielding for long-running worker loops, so that a busy (virtual) thread lets others
 * run.
 */
public final class ThreadYieldCheckpoint {

	/** Per thread: System.nanoTime() of its last checkpoint that yielded (or of its first). */
	private static final ThreadLocal<long[]> LAST = ThreadLocal.withInitial(() -> new long[] { System.nanoTime() });

	private ThreadYieldCheckpoint() {
	}

	/**
	 * Yields when the current thread has run at least nanos since it last yielded here.
	 */
	public static void yieldCheckpoint(long nanos) {
		// The one-element array lets the time be updated in place, with no further ThreadLocal.set
		// call.
		long[] last = LAST.get();
		if (System.nanoTime() - last[0] >= nanos) {
			Thread.yield();
			// The time is taken after the yield, so the next interval starts when the thread runs
			// again.
			last[0] = System.nanoTime();
		}
	}
}
