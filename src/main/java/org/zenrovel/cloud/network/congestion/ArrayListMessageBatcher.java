/*
 * Public batcher that forwards every call to an internal ArrayListMessageBatcher0. The constructor
 * registers a releaser with a shared Cleaner. Once this wrapper becomes unreachable, the releaser
 * closes the internal batcher, which stops its background thread and flushes pending messages. The
 * releaser holds only the internal object, which lets the wrapper itself be collected.
 */
package org.zenrovel.cloud.network.congestion;

import java.lang.ref.Cleaner;
import java.util.List;
import java.util.function.Consumer;

public class ArrayListMessageBatcher<T> implements MessageBatcher<T> {
	private static final Cleaner clr = Cleaner.create();
	private ArrayListMessageBatcher0<T> impl;
	private ArrayListMessageBatcherReleaser<T> releaser;

	public ArrayListMessageBatcher(int batchSize, long maxDelay) {
		impl = new ArrayListMessageBatcher0<T>(batchSize, maxDelay);
		releaser = new ArrayListMessageBatcherReleaser<T>(impl);
		clr.register(this, releaser);
	}


	@Override
	public int getBatchSize() {
		return impl.getBatchSize();
	}


	@Override
	public long getMaxDelay() {
		return impl.getMaxDelay();
	}


	@Override
	public void setConsumer(Consumer<List<T>> consumer) {
		impl.setConsumer(consumer);
	}


	@Override
	public void putMessage(T message) {
		impl.putMessage(message);
	}


	@Override
	public void putMessages(List<T> messages) {
		impl.putMessages(messages);
	}


	@Override
	public void flush() {
		impl.flush();
	}


	@Override
	public int getQueueSize() {
		return impl.getQueueSize();
	}


	@Override
	public boolean isClosed() {
		return impl.isClosed();
	}


	@Override
	public void close() {
		impl.close();
	}
	public static void main(String[] args) throws InterruptedException {
		// Demo with batches of up to ten and a maxDelay of 1,000,000 ns (1 ms). Four messages
		// arrive per millisecond, so lists print when ten gather or the delay runs out. The loop
		// never ends.
		ArrayListMessageBatcher<Integer> mes = new ArrayListMessageBatcher<Integer>(10, 1000000L);
		mes.setConsumer(x -> System.out.println(x));
		for (int n = 0;;) {
			mes.putMessage(n++);
			mes.putMessage(n++);
			mes.putMessage(n++);
			mes.putMessage(n++);
			Thread.sleep(1);
		}
	}

}
