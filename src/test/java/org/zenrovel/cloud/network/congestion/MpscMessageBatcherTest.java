/*
 * Checks MpscMessageBatcher, whose background thread hands batches over. It covers flushing by
 * count, by delay and on close, dropping puts after close, and order when a producer races the
 * batch thread. Every batcher is built through started, which sets the consumer and then pauses
 * before the first put.
 */
package org.zenrovel.cloud.network.congestion;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MpscMessageBatcherTest {

	/** The timer starts on the background thread's first pass with a consumer set. */
	private static MessageBatcher<Integer> started(int batchSize, long maxDelay, LinkedBlockingQueue<List<Integer>> out)
			throws InterruptedException {
		MessageBatcher<Integer> b = new MpscMessageBatcher<>(batchSize, maxDelay);
		b.setConsumer(l -> out.add(new ArrayList<>(l)));
		// The 50 ms pause gives the background thread time for its first pass before any message
		// is put.
		Thread.sleep(50);
		return b;
	}

	@Test
	void flushesOnCountOnDelayAndDropsAfterClose() throws InterruptedException {
		LinkedBlockingQueue<List<Integer>> batches = new LinkedBlockingQueue<>();
		MessageBatcher<Integer> byCount = started(3, 60_000_000_000L, batches);
		byCount.putMessages(List.of(1, 2, 3, 4));
		assertEquals(List.of(1, 2, 3), batches.poll(), "the put that fills a batch hands it over");
		assertNull(batches.poll(200, TimeUnit.MILLISECONDS), "4 waits for more or for the delay");
		byCount.close();
		assertEquals(List.of(4), batches.poll(), "close hands over what is pending");
		byCount.putMessage(5);
		// A flush after the dropped put must hand nothing over and leave the queue empty.
		byCount.flush();
		assertEquals(0, byCount.getQueueSize());
		assertNull(batches.poll(), "puts after close are dropped");

		MessageBatcher<Integer> byDelay = started(100, 20_000_000L, batches);
		byDelay.putMessage(6);
		assertEquals(List.of(6), batches.poll(2, TimeUnit.SECONDS));
		byDelay.close();
	}

	@Test
	void producerAndBatchThreadHandOverEachNumberOnceInOrder() throws InterruptedException {
		LinkedBlockingQueue<List<Integer>> batches = new LinkedBlockingQueue<>();
		// Batch size 10 with a 1 ms delay makes both full batches and delay flushes happen; 300
		// rounds of 4 puts give n = 1200.
		MessageBatcher<Integer> b = started(10, 1_000_000L, batches);
		int n = 0;
		for (int ms = 0; ms < 300; ms++) {
			for (int i = 0; i < 4; i++) b.putMessage(n++);
			Thread.sleep(1);
		}
		List<Integer> got = new ArrayList<>();
		// Collects until all n numbers have arrived or no batch comes for 2 s; the checks below
		// then catch any loss, duplicate or reordering.
		for (List<Integer> l; got.size() < n && (l = batches.poll(2, TimeUnit.SECONDS)) != null;) got.addAll(l);
		b.close();
		for (int i = 0; i < n; i++) assertEquals(i, got.get(i));
		assertEquals(n, got.size());
	}
}
