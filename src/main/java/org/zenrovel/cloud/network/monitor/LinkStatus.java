/*
 * Holds a link's state (DOWN, UNSTABLE or UP) and a reliability score in [0, 1] that moves slowly
 * toward 1 while UP and toward 0 in any other state, one step per updateReliability call. setState
 * calls the single optional listener, on the caller's thread, only when the state really changes.
 * Reliability changes never notify the listener.
 */
package org.zenrovel.cloud.network.monitor;

import java.util.function.Consumer;

/**
 * 链路状态类
 * 包含状态和可靠性数值
 */
public class LinkStatus {
    // 状态常量
    public static final int DOWN = 0;
    public static final int UNSTABLE = 1;
    public static final int UP = 2;

    // 当前状态（使用volatile保证可见性）
    private volatile int state = DOWN;

    // 可靠性数值（0-1，使用volatile保证可见性）
    private volatile double reliability = 0.0;

    // 状态变化监听器
    private Consumer<LinkStatus> changeListener;

    // EWMA衰减因子（保留99.99%历史，0.01%新数据）
    private static final double EWMA_ALPHA = 0.9999;

    /**
     * 获取当前状态
     */
    public int getState() {
        return state;
    }

    /**
     * 设置状态并触发变化通知
     */
    public void setState(int newState) {
        int oldState = this.state;
        // Setting the same state again returns early so the listener is not called for
        // non-changes.
        if (oldState == newState) return;
        this.state = newState;

        if (changeListener != null) {
            changeListener.accept(this);
        }
    }

    /**
     * 获取可靠性数值（0-1）
     */
    public double getReliability() {
        return reliability;
    }

    /**
     * 更新可靠性数值（EWMA算法，α=EWMA_ALPHA）
     */
    public void updateReliability() {
        // 在线时=1.0，离线时=0.0
        double currentOnline = state==UP ? 1.0 : 0.0;

        // One EWMA step, e.g. reliability 0.5 while UP becomes 0.9999*0.5 + 0.0001*1 = 0.50005;
        // UNSTABLE counts as offline and pulls toward 0.
        reliability = EWMA_ALPHA * reliability + (1 - EWMA_ALPHA) * currentOnline;

    }

    /**
     * 设置状态变化监听器
     */
    public void setChangeListener(Consumer<LinkStatus> listener) {
        this.changeListener = listener;
    }

    /**
     * 状态名称转换
     */
    public static String stateToString(int state) {
        switch (state) {
            case DOWN: return "○down";
            case UNSTABLE: return "●unstable";
            case UP: return "●up";
            default: return "unknown";
        }
    }

    @Override
    public String toString() {
        // Formats as state name plus percentage, e.g. "[●up]99.50%".
        return String.format("[%s]%.2f%%", stateToString(state), reliability*100);
    }
}
