/*
 * Gives the batcher a public face; every MessageBatcher call forwards to an inner
 * MpscMessageBatcher0, which owns a 65536-slot queue and a background thread. A Cleaner tracks
 * this wrapper. Once the wrapper becomes unreachable, the releaser, built from the inner object
 * alone, closes it and flushes pending messages to the consumer.
 */
package org.zenrovel.cloud.network.congestion;

import java.lang.ref.Cleaner;
import java.util.List;
import java.util.function.Consumer;

/**
 * 基于 JCTools MPSC 队列实现的消息批处理器
 * 特点：
 * - 使用单独的后台线程按时间阈值触发批量处理
 * - 多生产者单消费者队列
 * - 对象被回收时通过Cleaner自动关闭
 *
 * @param <T> 消息类型
 */
public class MpscMessageBatcher<T> implements MessageBatcher<T>{
    /**
     * One Cleaner is shared by every instance.
     */
    private final static Cleaner clr = Cleaner.create();
    private final MpscMessageBatcher0<T> impl;
    private final MpscMessageBatcherReleaser<T> releaser;

    /**
     * 构造函数
     * @param batchSize 批量大小阈值
     * @param maxDelayNanos 最大等待时间（纳秒）
     */
    public MpscMessageBatcher(int batchSize, long maxDelayNanos) {
        this.impl = new MpscMessageBatcher0<T>(batchSize, maxDelayNanos, 65536);//默认65536个消息
        this.releaser = new MpscMessageBatcherReleaser<T>(this.impl);
        // Registering after impl is built means that cleanup always has a started batcher to
        // close.
        clr.register(this, this.releaser);
    }

    /**
     * 获取批量消息大小
     */
    @Override
    public int getBatchSize() {
        return impl.getBatchSize();
    }

    @Override
    public long getMaxDelay() {
        return impl.getMaxDelay();
    }

    /**
     * 注册消息处理回调
     * @param consumer 消息处理函数
     */
    @Override
    public void setConsumer(Consumer<List<T>> consumer) {
        impl.setConsumer(consumer);
    }

    /**
     * 处理单个消息
     * @param msg 需要处理的消息
     */
    @Override
    public void putMessage(T msg) {
        impl.putMessage(msg);
    }

    /**
     * 批量处理多个消息
     * @param messages 需要处理的消息列表
     */
    @Override
    public void putMessages(List<T> messages) {
        impl.putMessages(messages);
    }

    /**
     * 立即处理队列中的所有消息
     */
    @Override
    public void flush() {
        impl.flush();
    }

    /**
     * 获取当前队列大小
     */
    @Override
    public int getQueueSize() {
        return impl.getQueueSize();
    }

    /**
     * 检查处理器是否已关闭
     */
    @Override
    public boolean isClosed() {
        return impl.isClosed();
    }

    /**
     * 关闭批量处理器并处理剩余消息
     */
    @Override
    public void close() {
        impl.close();
    }


    /**
     * Demo with a batch size of 10 and a maximum delay of 1 ms. Four messages go in about every
     * millisecond, forever. Batches print from the background thread, or from this thread when its
     * putMessage finds ten queued.
     */
    public static void main(String[] args) throws InterruptedException {
        MpscMessageBatcher<Integer> batcher = new MpscMessageBatcher<>(10, 1_000_000);
        batcher.setConsumer(batch -> {
        	System.out.println(batch);
        });
        int n = 0;
        while(true) {
            batcher.putMessage(n++);
            batcher.putMessage(n++);
            batcher.putMessage(n++);
            batcher.putMessage(n++);
        	Thread.sleep(1);
        }
    }
}
