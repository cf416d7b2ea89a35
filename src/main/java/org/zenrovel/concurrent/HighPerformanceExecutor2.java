/*
 * Uses the same worker model, but each worker owns a bounded JCTools multi-producer
 * single-consumer array queue, and only that worker polls it. execute0 scans the workers in index
 * order and places the task on the first one whose queue holds no more than limit items, reporting
 * false to the consumer. If every queue is over the limit, it rescans and takes any queue that
 * accepts, reporting true. putTask batches wake-ups by time and queue depth, and workers call a
 * yield checkpoint after each task. When no queue accepts, execute throws
 * RejectedExecutionException, while the congestion-report methods print a message instead.
 */
package org.zenrovel.concurrent;

import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jctools.queues.MpscArrayQueue;

public class HighPerformanceExecutor2 implements Executor {
    private ThreadElement[] threads;

    public HighPerformanceExecutor2(int threadcount) {
        this(threadcount, Thread.ofVirtual().factory());
    }

    public HighPerformanceExecutor2(int threadcount, ThreadFactory th) {
        threads = new ThreadElement[threadcount];
        for (int i = 0; i < threadcount; i++) {
            ThreadElement t = new ThreadElement();
            th.newThread(t).start();
            threads[i] = t;
        }
    }

    private static class ThreadElement implements Runnable {
        /**
         * Capacity is 2048, so with the default limit of 1000 a queue can be skipped in the first
         * pass yet still accept in the second.
         */
        private MpscArrayQueue<Runnable> queue = new MpscArrayQueue<>(1024 * 2);
        private AtomicInteger size = new AtomicInteger();
        private volatile ThreadParker parker = new ThreadParker();

        public Queue<Runnable> getQueue() {
            return queue;
        }

        public int size() {
            return queue.size();
        }

        /**
         * Holds the nanoTime of the last wake-up issued by putTask.
         */
        public long prev = System.nanoTime();

        /**
         * Example: an offer 500 ns after the last wake-up with 3 items queued skips unpark. At
         * 1500 ns, or once 8 items are queued, it unparks and resets prev. A skipped task waits at
         * most the 1 ms park timeout.
         */
        public boolean putTask(Runnable e) {
            boolean b = queue.offer(e);
            if (b) {
                long curr = System.nanoTime();
                // Throttle wake-ups: only unpark when enough time has passed or the queue is filling up.
                if (curr - prev <= 1000 && queue.size() < 8) {
                } else {
                    prev = curr;
                    parker.unpark();
                }
            }
            return b;
        }

        @Override
        public void run() {
            for (;;) {
                Runnable r = queue.poll();
                if (r != null) {
                    try {
                        r.run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Runs after every task, including one that threw.
                    ThreadYieldCheckpoint.yieldCheckpoint(1_000_000);
                } else {
                    parker.parkNanos(1_000_000);
                }
            }
        }

    }

    @Override
    public void execute(Runnable command) {
        if (execute0(x -> command.run(), 1000)) {
            return;
        }
        // Follows the Executor contract for a task that cannot be accepted.
        throw new RejectedExecutionException("all worker queues are full");
    }

    private boolean execute0(Consumer<Boolean> command, int limit) {
        boolean succ = false;
        // The scan always starts at index 0, so lower-index workers fill first. Example: with
        // limit 1000, a queue holding exactly 1000 still qualifies.
        for (int i = 0; i < threads.length; i++) {
            ThreadElement te = threads[i];
            boolean b = te.size() > limit;
            if (b) {
                continue;
            }
            // The flag is fixed at false because this queue was within the limit.
            if (te.putTask(() -> command.accept(false))) {
                succ = true;
                break;
            }
        }
        if (succ) {
            return true;
        }
        // Every queue is over the limit: fall back to any queue with room and report congestion.
        for (int i = 0; i < threads.length; i++) {
            ThreadElement te = threads[i];
            if (te.putTask(() -> command.accept(true))) {
                succ = true;
                break;
            }
        }
        // False only when every queue rejected the offer. The caller then reports the loss and the
        // task is not run, as it is whenever there are zero workers.
        return succ;
    }

    public void executeWithCongestionReport(Consumer<Boolean> command) {
        if (execute0(command, 1000)) {
            return;
        }
        System.out.println("loss!");
    }

    public void executeWithCongestionReport(Consumer<Boolean> command, int limit) {
        if (execute0(command, limit)) {
            return;
        }
        System.out.println("loss!");
    }
}
