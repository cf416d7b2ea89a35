/*
 * Runs submitted tasks on a fixed set of worker threads, each owning its own unbounded concurrent
 * queue and a parker. Both execute and executeWithCongestionReport go through execute0, which
 * picks a worker in round-robin order. It also takes a snapshot of whether that worker's pending
 * count exceeds the limit. It then enqueues a wrapper that hands that flag to the consumer when
 * the worker runs it. Workers poll their own queue forever and park for up to a millisecond when
 * it is empty; each successful putTask wakes that worker's parked thread.
 */
package org.zenrovel.concurrent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class HighPerformanceExecutor implements Executor {
    private ThreadElement[] threads;

    /**
     * Defaults to one virtual thread per worker.
     */
    public HighPerformanceExecutor(int threadcount) {
        this(threadcount, Thread.ofVirtual().factory());
    }

    public HighPerformanceExecutor(int threadcount, ThreadFactory th) {
        threads = new ThreadElement[threadcount];
        for (int i = 0; i < threadcount; i++) {
            ThreadElement t = new ThreadElement();
            // Each worker starts running before it is stored in the array.
            th.newThread(t).start();
            threads[i] = t;
        }
    }

    private static class ThreadElement implements Runnable {
        /**
         * The count is kept in a separate counter because ConcurrentLinkedQueue.size walks the
         * whole queue.
         */
        private Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
        private AtomicInteger size = new AtomicInteger();
        private volatile ThreadParker parker = new ThreadParker();

        public Queue<Runnable> getQueue() {
            return queue;
        }

        public int size() {
            return size.get();
        }

        /**
         * The counter is raised only after a successful offer, so it can briefly read one low.
         */
        public boolean putTask(Runnable e) {
            boolean b = queue.offer(e);
            if (b) {
                size.incrementAndGet();
                parker.unpark();
            }
            return b;
        }

        @Override
        public void run() {
            for (;;) {
                Runnable r = queue.poll();
                if (r != null) {
                    // The count drops before the task runs, so it counts waiting tasks only.
                    size.decrementAndGet();
                    try {
                        r.run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    // The 1 ms timeout limits how long a task can wait if a wake-up is missed.
                    parker.parkNanos(1_000_000);
                }
            }
        }

    }

    @Override
    public void execute(Runnable command) {
        // The wrapper ignores the congestion flag; 1000 is the default limit.
        if (execute0(x -> command.run(), 1000)) {
            return;
        }
        System.out.println("loss!");
    }

    private long vl = 0;

    // Round-robin dispatch; the consumer is told whether the chosen queue was over the limit.
    private boolean execute0(Consumer<Boolean> command, int limit) {
        // With 3 workers, ords 0,1,2,3 map to workers 0,1,2,0; with zero workers the modulo throws
        // ArithmeticException.
        long ord = (vl++);
        ThreadElement te = threads[(int) (ord % threads.length)];
        // The flag reflects the queue at submit time, not when the task later runs.
        boolean b = te.size() > limit;
        return te.putTask(() -> command.accept(b));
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
