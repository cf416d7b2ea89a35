/*
 * Pairs the map's entries with a side map holding the latest store stamp of each key, and a FIFO
 * queue holding every stamp in store order. put and putIfAbsent change the value and its stamp
 * together inside stamps.compute. put, putIfAbsent, get and containsKey each first call expire,
 * which pops stamps off the queue head while they are old enough and removes an entry only if the
 * popped stamp is still that key's latest. Other inherited methods neither stamp entries nor
 * expire them.
 */
package org.zenrovel.concurrent;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A ConcurrentHashMap whose entries disappear once timeoutNanos have passed since they were last
 * stored by put or putIfAbsent. Expired entries are removed lazily, by the next put, putIfAbsent,
 * get or containsKey; so it also serves, through Collections.newSetFromMap, as a set that forgets
 * its elements.
 */
public class TimeoutConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/** One store of a key; the latest per key is in stamps, all in storeOrder by time. */
	private record Stamp(Object key, long time) {
	}

	private final long timeoutNanos;
	private final ConcurrentHashMap<Object, Stamp> stamps = new ConcurrentHashMap<>();
	private final Queue<Stamp> storeOrder = new ConcurrentLinkedQueue<>();
	/**
	 * Taken with tryLock, so one thread sweeps while the others skip rather than wait.
	 */
	private final ReentrantLock sweepLock = new ReentrantLock();

	public TimeoutConcurrentHashMap(long timeoutNanos) {
		super();
		this.timeoutNanos = timeoutNanos;
	}

	public TimeoutConcurrentHashMap(long timeoutNanos, int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
		this.timeoutNanos = timeoutNanos;
	}

	@Override
	public V put(K key, V value) {
		// The clock is read once and used both for the sweep and for the new stamp.
		long now = System.nanoTime();
		expire(now);
		Object[] old = new Object[1];
		// the value and its stamp change together under the stamps map's lock for this key
		stamps.compute(key, (k, s) -> {
			// super.put stores directly in the map, not through this class's put, so the value is
			// stored and stamped only once.
			old[0] = super.put(key, value);
			return stamp(key, now);
		});
		@SuppressWarnings("unchecked")
		V v = (V) old[0];
		return v;
	}

	@Override
	public V putIfAbsent(K key, V value) {
		long now = System.nanoTime();
		expire(now);
		Object[] old = new Object[1];
		stamps.compute(key, (k, s) -> {
			old[0] = super.putIfAbsent(key, value);
			// An existing value keeps its old stamp, so putIfAbsent does not extend an entry's
			// life.
			return old[0] == null ? stamp(key, now) : s;
		});
		@SuppressWarnings("unchecked")
		V v = (V) old[0];
		return v;
	}

	@Override
	public V get(Object key) {
		expire(System.nanoTime());
		return super.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		expire(System.nanoTime());
		return super.containsKey(key);
	}

	private Stamp stamp(Object key, long now) {
		Stamp s = new Stamp(key, now);
		storeOrder.add(s);
		return s;
	}

	/** Removes the entries whose latest store is older than the timeout. */
	private void expire(long now) {
		Stamp head = storeOrder.peek();
		// This is the cheap exit taken on most calls. Example: with a 1 s timeout and the oldest
		// stamp 0.4 s old, nothing can have expired yet, so no lock is taken.
		if (head == null || now - head.time() < timeoutNanos || !sweepLock.tryLock())
			return;
		try {
			while ((head = storeOrder.peek()) != null && now - head.time() >= timeoutNanos) {
				storeOrder.poll();
				Stamp s = head;
				// only if no later store of the key has replaced this stamp
				stamps.computeIfPresent(s.key(), (k, cur) -> {
					if (cur != s)
						return cur;
					// The removal runs inside the stamps compute for this key, so it cannot
					// interleave with a put of the same key.
					super.remove(k);
					return null;
				});
			}
		} finally {
			sweepLock.unlock();
		}
	}
}
