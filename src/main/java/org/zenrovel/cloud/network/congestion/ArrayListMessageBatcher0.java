/*
 * Gathers messages into a list and delivers the whole list to a consumer in three cases: when it
 * reaches batchSize, when its first message is older than maxDelay nanoseconds, or on flush.
 * Producers add under a spin lock and may trigger delivery themselves. A daemon thread started by
 * the constructor re-checks the age on a timer, so an idle partial batch still goes out. close
 * sets the closed flag, wakes that thread so it leaves its loop, and flushes.
 */
package org.zenrovel.cloud.network.congestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.zenrovel.cloud.network.ThreadTool;
import org.zenrovel.concurrent.SpinLock;

class ArrayListMessageBatcher0<T> implements Runnable, MessageBatcher<T> {
	private ArrayList<T> messageList;
	private Lock lock = new SpinLock();
	private final int batchSize;

	private final long maxDelay;
	private Consumer<List<T>> consumer;
	private final Thread batchThread;
	private final AtomicBoolean closed = new AtomicBoolean(false);
	/**
	 * nanoTime of the first message in the current list. It has meaning only while messageList is
	 * non-null.
	 */
	private long firstTime;

	public ArrayListMessageBatcher0(int batchSize, long maxDelay) {
		this.batchSize = batchSize;
		this.maxDelay = maxDelay;
		batchThread = ThreadTool.makeVDaemonThread("ArrayListMessageBatcher Thread", this);
		batchThread.setDaemon(true);
		batchThread.start();
	}

	@Override
	public void setConsumer(Consumer<List<T>> consumer) {
		this.consumer = consumer;
	}

	@Override
	public void putMessage(T message) {
		if (message == null) {
			return;
		}
		lock.lock();
		try {
			if (messageList == null) {
				messageList = new ArrayList<T>(batchSize);
				firstTime = System.nanoTime();
				// Wakes the batch thread so it recomputes its sleep from the new firstTime instead
				// of finishing a 10 ms idle park.
				LockSupport.unpark(batchThread);
			}
			messageList.add(message);
			check(false);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void putMessages(List<T> messages) {
		for (T message : messages) {
			putMessage(message);
		}
	}

	private void check(boolean force) {
		if (messageList == null) {
			return;
		}
		long currTime = System.nanoTime();

		// With batchSize zero or less, every message is delivered alone.
		if (messageList.size() >= batchSize || (currTime - firstTime) > maxDelay || force) {

			if (consumer != null) {
				try {
					// Runs under the lock, on either the producer's or the batch thread. The list
					// is handed over and the next message starts a new one, so the consumer may
					// keep it.
					consumer.accept(this.messageList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The batch is dropped even when no consumer is set or the consumer threw.
			this.messageList = null;
		}
	}

	@Override
	public void close() {
		closed.set(true);
		LockSupport.unpark(batchThread);
		flush();

	}

	@Override
	public void run() {
		while (!closed.get()) {
			lock.lock();
			try {
				check(false);
			} finally {
				lock.unlock();
			}
			// Example: with a maxDelay of 1,000,000 and a first message 400,000 ns old, the thread
			// parks for 600,000 ns.
			long sleepTimeNanos = calculateSleepTime();
			if (sleepTimeNanos > 0) {
				LockSupport.parkNanos(sleepTimeNanos);
			} else {
				// An overdue batch is re-checked after 1 ms.
				LockSupport.parkNanos(1_000_000L);
			}
		}
	}

	private long calculateSleepTime() {
		lock.lock();
		try {
			if (messageList == null || messageList.isEmpty()) {
				return 10_000_000L;
			}
			long elapsed = System.nanoTime() - firstTime;
			long remaining = maxDelay - elapsed;
			if (remaining <= 0) {
				return 0;
			}
			return Math.min(remaining, 10_000_000L);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int getBatchSize() {

		return this.batchSize;
	}

	@Override
	public long getMaxDelay() {

		return this.maxDelay;
	}

	@Override
	public void flush() {
		lock.lock();
		try {
			check(true);
		} finally {
			lock.unlock();
		}

	}

	@Override
	public int getQueueSize() {
		// Read without the lock, so the size is only a snapshot.
		List<T> cmessageList = this.messageList;
		if (cmessageList == null) {
			return 0;
		} else {
			return cmessageList.size();
		}
	}

	@Override
	public boolean isClosed() {

		return closed.get();
	}

}
