/*
 * Checks when ArrayListMessageBatcher hands a batch to its consumer: once batchSize messages are
 * held, after maxDelay nanoseconds for a smaller batch, and on close. The consumer copies each
 * list, so later changes to the batcher's list cannot alter what the test compares.
 */
package org.zenrovel.cloud.network.congestion;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ArrayListMessageBatcherTest {

	@Test
	void flushesOnCountOnDelayAndOnClose() throws InterruptedException {
		LinkedBlockingQueue<List<Integer>> batches = new LinkedBlockingQueue<>();
		// Size 3 with a 60 s delay: four messages give the full batch [1, 2, 3] at once and leave
		// 4 pending.
		MessageBatcher<Integer> byCount = new ArrayListMessageBatcher<>(3, 60_000_000_000L);
		byCount.setConsumer(l -> batches.add(new ArrayList<>(l)));
		byCount.putMessages(List.of(1, 2, 3, 4));
		assertEquals(List.of(1, 2, 3), batches.poll(), "a full batch goes out at once");
		assertNull(batches.poll(200, TimeUnit.MILLISECONDS), "4 waits for more or for the delay");
		byCount.close();
		assertEquals(List.of(4), batches.poll(), "close hands over what is pending");
		assertTrue(byCount.isClosed());

		MessageBatcher<Integer> byDelay = new ArrayListMessageBatcher<>(100, 20_000_000L);
		byDelay.setConsumer(l -> batches.add(new ArrayList<>(l)));
		long t0 = System.nanoTime();
		byDelay.putMessage(5);
		assertEquals(List.of(5), batches.poll(2, TimeUnit.SECONDS));
		// 20_000_000 ns is 20 ms; the single message must not arrive earlier than that.
		assertTrue(System.nanoTime() - t0 >= 20_000_000L, "not before maxDelay");
		byDelay.close();
	}
}
