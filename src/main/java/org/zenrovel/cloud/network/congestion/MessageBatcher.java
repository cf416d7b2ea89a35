package org.zenrovel.cloud.network.congestion;

import java.util.List;
import java.util.function.Consumer;

/**
 * 批量消息处理器接口
 * 用于在消息累积到一定数量或达到时间阈值后进行批量发送
 * @param <T> 消息类型
 */
public interface MessageBatcher<T> {
    /**
     * 获取批量消息大小
     */
    int getBatchSize();

    /**
     * 获取最大延迟时间（纳秒）
     */
    long getMaxDelay();

    /**
     * 注册消息处理回调
     * @param consumer 消息处理函数
     */
    void setConsumer(Consumer<List<T>> consumer);

    /**
     * 处理单个消息
     * @param msg 需要处理的消息
     */
    void putMessage(T msg);

    /**
     * 批量处理多个消息
     * @param messages 需要处理的消息列表
     */
    void putMessages(List<T> messages);

    /**
     * 立即处理队列中的所有消息
     */
    void flush();

    /**
     * 获取当前队列大小
     */
    int getQueueSize();

    /**
     * 检查处理器是否已关闭
     */
    boolean isClosed();

    /**
     * 关闭批量处理器并处理剩余消息
     */
    void close();
}
