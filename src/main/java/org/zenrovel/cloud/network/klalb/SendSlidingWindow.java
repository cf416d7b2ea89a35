/*
 * Ring buffer of outgoing items keyed by sequence number, covering numbers from
 * windowPosition-windowSize up to but not including windowPosition. Callers test checkPush before
 * push, and push writes at windowPosition without advancing it, so the caller moves the position
 * with setWindowPosition.
 */
package org.zenrovel.cloud.network.klalb;

import java.util.Iterator;

public class SendSlidingWindow<E> implements Iterable<E> {

	// 队列存放窗口
	private Object[] array;
	// 窗口大小,position为最后一个序号+1,position-windowSize为第一个序号
	private volatile int windowSize;
	private volatile long windowPosition;

	public int getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public long getWindowPosition() {
		return windowPosition;
	}

	public void setWindowPosition(long windowPosition) {
		this.windowPosition = windowPosition;
	}

	/**
	 * A window larger than the array would make two numbers inside it share one slot.
	 */
	public SendSlidingWindow(int capacity, int windowSize) {
		if (windowSize > capacity) {
			throw new IllegalArgumentException("windowSize>capacity!");
		}
		this.array = new Object[capacity];
		this.windowSize = windowSize;
	}

	public boolean checkPush() {
		if (array[calcPosition(windowPosition - windowSize)] == null) {
			return true;
		}
		return false;
	}

	public void push(E object) {
		array[calcPosition(windowPosition)] = object;
	}

	/**
	 * Numbers outside the window give null and leave the array unchanged.
	 */
	public E remove(long number) {
		if (number >= windowPosition || number < windowPosition - windowSize) {
			return null;
		}
		int indp = calcPosition(number);
		E old = (E) array[indp];
		array[indp] = null;
		return old;
	}

	/**
	 * True only when every slot inside the window is null.
	 */
	public boolean isEmpty() {
		for (long i = windowPosition - windowSize; i < windowPosition; i++) {
			if (array[calcPosition(i)] != null) {
				return false;
			}
		}
		return true;
	}

	public E get(long number) {
		if (number >= windowPosition || number < windowPosition - windowSize) {
			return null;
		}
		return (E) array[calcPosition(number)];
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			// Walks from the first window number up to windowPosition, which is read again at each
			// hasNext; empty slots come back as null.
			private long pointer = windowPosition - windowSize;

			@Override
			public boolean hasNext() {
				if (pointer < windowPosition) {
					return true;
				}
				return false;
			}

			@Override
			public E next() {
				return (E) array[calcPosition(pointer++)];
			}

		};
	}

	/**
	 * Adding the length keeps the index non-negative for numbers down to -length. Example:
	 * capacity 8, number -3 gives (-3+8)%8 = 5.
	 */
	private int calcPosition(long number) {
		return (int) ((number + array.length) % array.length);
	}
}
