package org.zenrovel.cloud.network.congestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.jctools.queues.MpscArrayQueue;
import org.zenrovel.cloud.network.ThreadTool;

/**
 * 基于 JCTools MPSC 队列实现的消息批处理器
 * 特点：
 * - 使用单独的后台线程按时间阈值触发批量处理
 * - 多生产者单消费者队列
 *
 * @param <T> 消息类型
 */
class MpscMessageBatcher0<T> implements Runnable, MessageBatcher<T>{
    /** MPSC队列实例（使用JCTools高性能实现） */
    private final MpscArrayQueue<T> queue;

    /** 批量大小阈值 */
    private final int batchSize;

    /** 最大等待时间（纳秒） */
    private final long maxDelay;

    /** 消息处理回调函数 */
    private volatile Consumer<List<T>> consumer;

    /** 批量处理线程 */
    private final Thread batchThread;

    /** 关闭标志位 */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /** 上次批量处理时间戳（纳秒） */
    private long firstTime;

    /**
     * 构造函数
     * @param batchSize 批量大小阈值
     * @param maxDelay 最大等待时间（纳秒）
     * @param queueCapacity 队列容量（建议为2的幂次方）
     */
    public MpscMessageBatcher0(int batchSize, long maxDelay, int queueCapacity) {
        this.batchSize = batchSize;
        this.maxDelay = maxDelay;
        this.queue = new MpscArrayQueue<>(queueCapacity);

        // 创建并启动后台守护线程（线程命名便于排查问题）
        this.batchThread = ThreadTool.makeVDaemonThread("MpscMessageBatcher", this);
        this.batchThread.start();
    }

    /**
     * 注册消息处理回调
     * @param consumer 消息处理函数
     */
    @Override
    public void setConsumer(Consumer<List<T>> consumer) {
        this.consumer = consumer;
    }

    /**
     * 处理单个消息
     * @param msg 需要处理的消息
     */
    @Override
    public void putMessage(T msg) {
        // Null messages and messages put after close are silently dropped.
        if(msg == null || closed.get()) return;

        // 使用忙等待策略确保消息入队
        while(!queue.offer(msg)) {
            Thread.yield();
        }
        // When a put reaches the threshold, the consumer runs on the producer's thread.
        check(false);
    }

    /**
     * 批量处理多个消息
     * @param messages 需要处理的消息列表
     */
    @Override
    public void putMessages(List<T> messages) {
        for (T msg: messages) {
            putMessage(msg);
        }
    }


    @Override
    public void run() {
        while(!closed.get()) {
            this.check(false);
            final long sleepTimeNanos = calculateSleepTime();
            if (sleepTimeNanos > 0) {
                LockSupport.parkNanos(sleepTimeNanos);
            } else {
                // 使用park代替忙等待，避免CPU热点
                LockSupport.parkNanos(1000000); // 1ms
            }
        }
    }
    /**
     * 检查并执行批量处理
     * 1. 检查触发条件（队列达到批量大小、距上次处理超时或强制处理）
     * 2. 取出最多batchSize条消息并回调处理
     * Producers and the batch thread both call it; it is synchronized because the queue allows one reader.
     */
    private synchronized void check(boolean force) {
        // Fires when batchSize messages are queued, when maxDelay has passed since the last fire,
        // or when forced.
        long currTime = System.nanoTime();
        // 当达到批量大小或超时时触发处理
        if (queue.size() >= batchSize || (currTime - firstTime) > maxDelay || force) {
            if (consumer != null) {
                // Each batch holds at most batchSize messages; a forced call repeats until the
                // queue is empty.
                ArrayList<T> batch;
                do {
                batch = new ArrayList<>(batchSize);
                // 批量取出消息（队列只许一个读者，check 同步执行）
                queue.drain(batch::add, batchSize);

                if (!batch.isEmpty()) {
                    try {
                        // 执行消息处理回调
                        consumer.accept(batch);
                    } catch (Exception e) {
                        // A consumer exception is printed and that batch is lost.
                        e.printStackTrace();
                    }
                }
                } while (force && !batch.isEmpty());
                // The timer restarts only while a consumer is set. Without one, messages stay
                // queued.
                firstTime = currTime;
            }
        }
    }

    /**
     * Parks for the rest of maxDelay, capped at 10 ms. For example, 1 ms maxDelay with 0.4 ms
     * elapsed parks 0.6 ms. When overdue, run parks 1 ms.
     */
    private long calculateSleepTime() {
        long currentTime = System.nanoTime();
        long elapsed = currentTime - firstTime;
        long remaining = maxDelay - elapsed;

        if (remaining <= 0) {
            return 0; // 应该立即处理
        }

        // 休眠时间为剩余时间和10ms的较小者
        return Math.min(remaining, 10_000_000);// 最大10ms
    }

    /**
     * 立即处理队列中的所有消息
     */
    @Override
    public void flush() {
        check(true);
    }

    /**
     * 获取当前队列大小
     */
    @Override
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * 检查处理器是否已关闭
     */
    @Override
    public boolean isClosed() {
        return closed.get();
    }

    /**
     * 关闭批量处理器并处理剩余消息
     */
    @Override
    public void close() {
        // The flag is set first so new puts are dropped. The unpark lets the thread see it.
        this.closed.set(true);
        LockSupport.unpark(this.batchThread);
        // 关闭前处理剩余消息
        flush();
    }

    @Override
    public int getBatchSize() {
        return this.batchSize;
    }

    @Override
    public long getMaxDelay() {
        return this.maxDelay;
    }
}
