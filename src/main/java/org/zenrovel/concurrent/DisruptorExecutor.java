/*
 * Runs tasks on a fixed set of Disruptor rings, each with its own single consumer thread.
 * execute() picks a ring round-robin and publishes the task into a preallocated slot, and that
 * ring's handler runs it. Tasks on the same ring run one after another on its thread, and a task's
 * exception is printed so the handler keeps going.
 */
package org.zenrovel.concurrent;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.EventTranslator;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class DisruptorExecutor implements Executor {

    /**
     * Owns one ring and is its only event handler, so each ring gets exactly one consumer thread
     * from the factory.
     */
    private class RunnableHandler implements EventHandler<AtomicReference<Runnable>>{
        private Disruptor<AtomicReference<Runnable>> ring;

        public RunnableHandler(int bufferSize, ThreadFactory tf) {
            // Slots are preallocated holders that are refilled on every publish; MULTI allows
            // concurrent callers of execute, and bufferSize must be a power of two as the
            // Disruptor requires.
            ring = new Disruptor<>(new EventFactory<AtomicReference<Runnable>>() {
                @Override
                public AtomicReference<Runnable> newInstance() {
                    return new AtomicReference<>();
                }
            }, bufferSize, tf, ProducerType.MULTI, new SleepingWaitStrategy());
            // The handler must be attached before start(), or the ring would have no consumer.
            ring.handleEventsWith(this);
            ring.start();
        }

        @Override
        public void onEvent(AtomicReference<Runnable> event, long sequence, boolean endOfBatch) throws Exception {
            Runnable r = event.get();
            if(r != null) {
                try {
                    r.run();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }

    /**
     * Built when the class loads, so one ring thread per processor starts as soon as
     * DisruptorExecutor is first used.
     */
    public static final DisruptorExecutor defaultExecutor = new DisruptorExecutor();

    private RunnableHandler[] rh;

    public DisruptorExecutor() {
        this(Runtime.getRuntime().availableProcessors(), 1024);
    }

    public DisruptorExecutor(int threadcount, int bufferSize) {
        // Daemon threads let the JVM exit while the rings still wait for events.
        this(threadcount, bufferSize, r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        });
    }

    public DisruptorExecutor(int threadcount, int bufferSize, ThreadFactory th) {
        rh = new RunnableHandler[threadcount];
        for(int i=0;i<rh.length;i++){
            rh[i] = new RunnableHandler(bufferSize, th);
        }
    }

    private AtomicLong al = new AtomicLong();
    @Override
    public void execute(Runnable command) {
        // Round-robin choice: with 3 rings the counter values 0, 1, 2, 3 go to rings 0, 1, 2, 0.
        // If the chosen ring is full, publishEvent waits for a free slot.
        int v = (int)(al.getAndIncrement() % rh.length);
        rh[v].ring.publishEvent(new EventTranslator<AtomicReference<Runnable>>() {
            @Override
            public void translateTo(AtomicReference<Runnable> holder, long sequence) {
                holder.set(command);
            }
        });
    }

    public static void main(String[] args) throws InterruptedException {
        DisruptorExecutor dre = new DisruptorExecutor();
        for(int i=0;i<20;i++){
            dre.execute(()->{
                System.out.println("run");
            });
            System.out.println("exc");
        }
        // The pause gives the daemon ring threads time to print before main returns and the JVM
        // exits.
        Thread.sleep(1000);
    }
}
