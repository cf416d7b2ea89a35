/*
 * Ownership of the resource passes to whichever caller wins the compare-and-set in run. Subclasses
 * supply only release, and the reference is cleared before release is called.
 */
package org.zenrovel.opencl64;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A release action for one resource, usable as a Cleaner action and callable directly from close().
 * {@link #run()} releases the resource exactly once, whichever path comes first. It must not refer
 * to the owner it is registered for, or the owner never becomes unreachable.
 */
public abstract class Releaser<T> implements Runnable {
	private final AtomicBoolean released = new AtomicBoolean(false);
	private volatile T resource;

	protected Releaser(T resource) {
		this.resource = resource;
	}

	/**
	 * Frees the resource; called at most once.
	 */
	protected abstract void release(T resource);

	@Override
	public void run() {
		// Only the first caller passes, whether that is the Cleaner thread or close(). A caller
		// that loses returns at once, possibly before the winner's release has finished.
		// isReleased already reads true while release runs.
		if (released.compareAndSet(false, true)) {
			T r = resource;
			// Dropped, so the resource is not kept reachable by a Cleaner that still holds this.
			resource = null;
			release(r);
		}
	}

	public boolean isReleased() {
		return released.get();
	}
}
