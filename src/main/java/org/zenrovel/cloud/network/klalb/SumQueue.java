/*
 * Wraps another AbstractQueue and keeps a running total of its elements' getValue() results in an
 * AtomicLong. Single-element operations (offer, add, poll, remove) adjust the total by that
 * element's value. Bulk operations delegate to the inner queue, then rebuild the total by walking
 * every element. Reads, size checks and streams pass straight through. The total stays right only
 * while the inner queue is changed solely through this wrapper.
 */
package org.zenrovel.cloud.network.klalb;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.Spliterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * <pre>  
 * 类名称：SumQueue   
 */
public class SumQueue<T extends Sumable> extends AbstractQueue<T>
		implements Queue<T> {

	private AbstractQueue<T> queue;

	public SumQueue(AbstractQueue<T> queue) {
		this.queue = queue;
	}

	private AtomicLong sum = new AtomicLong();

	public long getSumValue() {
		return sum.get();
	}

	/**
	 * Sums into a fresh local counter and stores the result with one set, so getSumValue sees the
	 * old or the new total but never a partial one. The walk uses the forEach override, which
	 * reads the inner queue.
	 */
	private void recalculateSum() {
		AtomicLong sum = new AtomicLong();
		this.forEach(t -> sum.addAndGet(t.getValue()));
		this.sum.set(sum.get());
	}

	@Override
	public boolean removeIf(Predicate<? super T> filter) {
		boolean removeIf = queue.removeIf(filter);
		recalculateSum();
		return removeIf;
	}

	@Override
	public boolean offer(T e) {
		boolean offer = queue.offer(e);
		if (offer) {
			// For elements with values 3 and 5 offered in turn, the total goes 0, 3, 8. A later
			// poll of the 3 leaves 5.
			sum.addAndGet(e.getValue());
		}
		return offer;
	}

	@Override
	public T poll() {
		T e = queue.poll();
		if (e != null) {
			sum.addAndGet(-e.getValue());
		}
		return e;
	}

	@Override
	public boolean add(T e) {
		boolean offer = queue.add(e);
		if (offer) {
			sum.addAndGet(e.getValue());
		}
		return offer;
	}

	@Override
	public T remove() {
		T e = queue.remove();
		if (e != null) {
			sum.addAndGet(-e.getValue());
		}
		return e;
	}

	@Override
	public void clear() {
		queue.clear();
		// The queue is now empty, so zero is exact and no walk is needed.
		sum.set(0);
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean addAll = queue.addAll(c);
		recalculateSum();
		return addAll;
	}

	@Override
	public Iterator<T> iterator() {
		return null;
	}

	@Override
	public boolean remove(Object o) {
		boolean b = queue.remove(o);
		if (b) {
			// Subtracts the argument's value, not the stored element's, so an object that equals a
			// queued element must carry the same value.
			sum.addAndGet(-((Sumable) o).getValue());
		}
		return b;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean removeAll = queue.removeAll(c);
		recalculateSum();
		return removeAll;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean retainAll = queue.retainAll(c);
		recalculateSum();
		return retainAll;
	}

	@Override
	public T element() {
		return queue.element();
	}

	@Override
	public T peek() {
		return queue.peek();
	}

	@Override
	public int size() {
		return queue.size();
	}

	@Override
	public boolean isEmpty() {
		return queue.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return queue.contains(o);
	}

	@Override
	public Object[] toArray() {
		return queue.toArray();
	}

	@Override
	public Spliterator<T> spliterator() {
		return queue.spliterator();
	}

	@Override
	public Stream<T> stream() {
		return queue.stream();
	}

	@Override
	public Stream<T> parallelStream() {
		return queue.parallelStream();
	}

	@Override
	public void forEach(Consumer<? super T> action) {
		queue.forEach(action);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return queue.containsAll(c);
	}

	@Override
	public <T> T[] toArray(IntFunction<T[]> generator) {
		return queue.toArray(generator);
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return queue.toArray(a);
	}

	@Override
	public String toString() {
		return queue.toString();
	}

}
