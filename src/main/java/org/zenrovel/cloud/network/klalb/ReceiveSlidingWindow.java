/*
 * Ring buffer for received items, indexed by sequence number modulo capacity. push stores at
 * windowPosition and advances it; pull empties the slot for a given number.
 */
package org.zenrovel.cloud.network.klalb;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReceiveSlidingWindow<E> {
	// 队列存放窗口
	private AtomicReferenceArray<E> array;
	// 窗口大小,position为最后一个序号+1,position-windowSize为第一个序号
	private AtomicInteger windowSize = new AtomicInteger();
	private AtomicLong windowPosition = new AtomicLong();

	public int getWindowSize() {
		return windowSize.get();
	}

	public void setWindowSize(int windowSize) {
		this.windowSize.set(windowSize);
	}

	public long getWindowPosition() {
		return windowPosition.get();
	}

	public void setWindowPosition(long windowPosition) {
		this.windowPosition.set(windowPosition);
	}

	public ReceiveSlidingWindow(int capacity) {
		this.array = new AtomicReferenceArray<E>(capacity);
	}

	/**
	 * push is refused while the slot of the window's first number is still filled. Example:
	 * capacity 8, windowSize 8, position 10: the first number is 2, at slot 2, which is also where
	 * number 10 goes.
	 */
	public boolean push(E object) {
		Objects.requireNonNull(object);
		// 窗口第一个序号的槽位仍被占用时不能放入
		if (array.get((int) ((windowPosition.get() - windowSize.get()) % array.length())) == null) {
			array.set((int) (windowPosition.getAndIncrement() % array.length()), object);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The number isn't checked against the window: the mapped slot is cleared, and null comes back
	 * if it was empty.
	 */
	public E pull(long number) {
		return array.getAndSet((int) (number % array.length()), null);

	}

}
