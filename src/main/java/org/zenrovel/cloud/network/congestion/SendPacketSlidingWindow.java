/*
 * Tracks sent but unacknowledged packets by sequence and keeps their total length in
 * sendWindowUsed. Every change is reported to the CongestionAlgorithm through
 * setCurrentWindowUsed. ack removes a packet and feeds its round-trip time and ECN flag to putAck.
 * It then wakes waiters: the ThreadParker used by waitForAvaliable and waitForEmpty, and the
 * external Condition if one is set. A thread started in the constructor scans about every 2 ms for
 * packets older than the algorithm's RTO and hands them to the resend consumer. After close, that
 * thread hands remaining packets to the closing consumer and empties the window.
 */
package org.zenrovel.cloud.network.congestion;

import java.io.Closeable;
import java.net.SocketException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.ThreadTool;
import org.zenrovel.cloud.network.klalb.SendItem;
import org.zenrovel.concurrent.ThreadParker;

/**
 * 滑动窗口机制,方便发送和重传缓存，用于防止拥塞
 *
 * @param <K>
 * @param <V>
 */

public class SendPacketSlidingWindow<K, V extends NetworkPacket> implements Closeable, AutoCloseable {
    /**
     * ack and resend removals unpark it; the blocking waits park on it.
     */
    private ThreadParker tp = new ThreadParker();

    public void setHeaderCalibrate(int headerCalibrate) {
        this.headerCalibrate = headerCalibrate;
    }

    private Map<K, SendItem<V>> sendMap = new ConcurrentHashMap<>(2048);
    private AtomicLong sendWindowUsed = new AtomicLong(0);
    private int headerCalibrate = 0;
    private CongestionAlgorithm algorithm;
    private Consumer<V> resendConsumer;
    /**
     * Called by the checker thread once per packet left after close.
     */
    private Consumer<V> closingConsumer;

    private class ResendChecker implements Runnable {
        @SuppressWarnings("resource")
        @Override
        public void run() {
            // 超时重传检查线程
            for (; !SendPacketSlidingWindow.this.closed; ) {
                // The ConcurrentHashMap iterator is weakly consistent, so put and ack can run
                // during the scan without exceptions; entries added mid-scan may be missed until
                // the next pass.
                Iterator<Map.Entry<K, SendItem<V>>> iterator = SendPacketSlidingWindow.this.sendMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<K, SendItem<V>> entry = iterator.next();
                    SendItem<V> sendItem = entry.getValue();
                    long current = System.nanoTime();

                    // 需要进行TCP重发
                    if (((current - sendItem.getSendtime()) > SendPacketSlidingWindow.this.algorithm.getRTO())) {
                        // 发包超时
                        if (SendPacketSlidingWindow.this.removeAtResend) {
                            // The two-argument remove succeeds only if the key still maps to this
                            // exact item, so length is never subtracted twice.
                            if (!SendPacketSlidingWindow.this.sendMap.remove(entry.getKey(), sendItem)) {
                                // Already acked or replaced meanwhile.
                                continue;
                            }
                            // Reporting the lower usage and unparking let a blocked sender go on.
                            long newWindow = SendPacketSlidingWindow.this.sendWindowUsed.addAndGet((int) -sendItem.getPacketLength());
                            SendPacketSlidingWindow.this.algorithm.setCurrentWindowUsed(newWindow);
                            SendPacketSlidingWindow.this.tp.unpark();
                        } else {
                            // A kept packet is restamped so it is resent once per RTO, not on
                            // every scan, and a later ack measures its RTT from this resend.
                            sendItem.setSendtime(current);
                        }
                        // 超时未确认,重传
                        V pktr = sendItem.getPacket();

                        // With no resend consumer, timed-out packets are still removed or
                        // restamped, just not resent.
                        if (SendPacketSlidingWindow.this.resendConsumer != null) {
                            SendPacketSlidingWindow.this.resendConsumer.accept(pktr);
                        }
                    }
                }
                try {
                    // An interrupt is only printed; the scan loop continues.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Runs only after close is seen, within about one scan.
            if (SendPacketSlidingWindow.this.closingConsumer != null) {
                for (SendItem<V> item : sendMap.values()) {
                    SendPacketSlidingWindow.this.closingConsumer.accept(item.getPacket());
                }
            }
            // 释放资源
            SendPacketSlidingWindow.this.sendMap.clear();
            SendPacketSlidingWindow.this.sendWindowUsed.set(0);
        }

    }

    private ResendChecker checker = new ResendChecker();
    /**
     * Both are optional and are set together by setCongressCondition; ack signals all waiters
     * while holding the lock.
     */
    private Lock lock;
    private Condition condition;
    private boolean removeAtResend;

    /**
     * Volatile so setWindowSize takes effect on the next isCongestion check.
     */
    private volatile long windowSize = 0;


    private volatile boolean closed = false;

    public SendPacketSlidingWindow(CongestionAlgorithm algorithm, long windowSize) {
        this(algorithm, windowSize, 0, true);
    }

    public SendPacketSlidingWindow(CongestionAlgorithm algorithm, long windowSize, int headerCalibrate) {
        this(algorithm, windowSize, headerCalibrate, true);
    }

    /***
     *
     * @param algorithm
     * @param windowSize
     * @param headerCalibrate
     * @param removeAtResend 在重传时是否移除数据包，进行自我确认
     */
    public SendPacketSlidingWindow(CongestionAlgorithm algorithm, long windowSize, int headerCalibrate,
                                   boolean removeAtResend) {
        this.headerCalibrate = headerCalibrate;
        this.removeAtResend = removeAtResend;
        this.algorithm = algorithm;
        // 窗口最大长度
        this.windowSize = windowSize;
        // 开线程自动重传保证完整性
        Thread t = ThreadTool.makeVThread("重路由计时器线程", this.checker);
        t.start();
    }

    public long getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(long windowSize) {
        this.windowSize = windowSize;
    }

    public Consumer<V> getResendConsumer() {
        return resendConsumer;
    }

    public void setResendConsumer(Consumer<V> resendConsumer) {
        this.resendConsumer = resendConsumer;
    }

    public Consumer<V> getClosingConsumer() {
        return closingConsumer;
    }

    public void setClosingConsumer(Consumer<V> closingConsumer) {
        this.closingConsumer = closingConsumer;
    }

    public long getSendWindowUsed() {
        return sendWindowUsed.get();
    }

    public int getHeaderCalibrate() {
        return headerCalibrate;
    }

    public CongestionAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * With a window of 100000 and a scale of 0.8, usage above 80000 counts as congestion.
     */
    public boolean isCongestion(double scale) {
        return sendWindowUsed.get() > this.windowSize * scale;
    }

    public boolean isCongestion() {
        return sendWindowUsed.get() > this.windowSize;
    }

    /**
     * No space is reserved: several threads may pass together, and each put can push usage past
     * windowSize. Close is checked only while waiting.
     */
    public void waitForAvaliable() throws SocketException {
        // 窗口范围拥塞自旋等待。模拟：起飞等待
        while (isCongestion()) {
            if (this.closed) {
                throw new SocketException("Send window closed!");
            }
            // 空载自旋等待
            tp.parkNanos(1_000_000);
        }
    }

    public void putBlocked(K sequence, V packet) throws SocketException {
        waitForAvaliable();
        put(sequence, packet);
    }

    /**
     * Checks neither the window nor close; replacing a key adjusts usage by the length difference.
     */
    public void put(K sequence, V packet) {
        SendItem<V> newitem = new SendItem<>(packet, this.headerCalibrate);
        SendItem<V> old = sendMap.put(sequence, newitem);
        long dx = 0;
        if (old != null) {
            // 替换，长度有变化
            dx = -old.getPacketLength();
        }
        long newWindow = sendWindowUsed.addAndGet(newitem.getPacketLength() + dx);
        this.algorithm.setCurrentWindowUsed(newWindow);
    }

    public V ack(K sequence) {
        return this.ack(sequence, false);
    }

    /**
     * Returns null for a sequence already acked or removed on resend, and then no RTT sample is
     * taken.
     */
    public V ack(K sequence, boolean ecn) {
        SendItem<V> removed;
        if ((removed = sendMap.remove(sequence)) != null) {
            // 解除窗口占用
            long newWindow = this.sendWindowUsed.addAndGet(-removed.getPacketLength());
            this.algorithm.setCurrentWindowUsed(newWindow);
            // 更新拥塞控制延迟
            long RTTC = System.nanoTime() - removed.getSendtime();
            // 调用确认处理
            this.algorithm.putAck(removed.getPacketLength(), RTTC, ecn);
            //重置线程计时
            tp.unpark();
            // 确认收包 解除条件变量等待
            Lock localLock = this.lock;
            // The lock is copied locally so a concurrent setCongressCondition cannot swap it
            // between lock and unlock.
            if (localLock != null) {
                localLock.lock();
                try {
                    Condition localCondition = this.condition;
                    if (localCondition != null) {
                        localCondition.signalAll();
                    }
                } finally {
                    localLock.unlock();
                }
            }
            return removed.getPacket();
        }
        return null;
    }


    /**
     * Like ack(sequence, ecn), but OWDdown goes to the four-argument putAck.
     */
    public V ack(K sequence, boolean ecn, long OWDdown) {
        SendItem<V> removed;
        if ((removed = sendMap.remove(sequence)) != null) {
            // 解除窗口占用
            long newWindow = this.sendWindowUsed.addAndGet(-removed.getPacketLength());
            this.algorithm.setCurrentWindowUsed(newWindow);
            // 更新拥塞控制延迟
            long RTTC = System.nanoTime() - removed.getSendtime();
            // 调用确认处理
            this.algorithm.putAck(removed.getPacketLength(), RTTC, OWDdown, ecn);
            //重置线程计时
            tp.unpark();
            // 确认收包 解除条件变量等待
            Lock localLock = this.lock;
            if (localLock != null) {
                localLock.lock();
                try {
                    Condition localCondition = this.condition;
                    if (localCondition != null) {
                        localCondition.signalAll();
                    }
                } finally {
                    localLock.unlock();
                }
            }
            return removed.getPacket();
        }
        return null;
    }

    @Override
    public void close() {
        // Waiters throw SocketException on their next wake, and the checker drains the window on
        // its next loop check.
        this.closed = true;
    }

    public void setCongressCondition(Lock congressLock, Condition congressCondition) {
        this.lock = congressLock;
        this.condition = congressCondition;
    }

    /**
     * The live map; direct edits bypass sendWindowUsed and the algorithm.
     */
    public Map<K, SendItem<V>> getSendmap() {
        return sendMap;
    }

    public int getWindowPacketCount() {
        return sendMap.size();
    }

    public boolean isEmpty() {
        return sendMap.isEmpty();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return "SendPacketSlidingWindow [sendWindowUsed=" + sendWindowUsed + ", windowSize=" + windowSize + ", closed="
                + closed + "]";
    }

    /**
     * Returns once every packet is acked or removed on resend.
     */
    public void waitForEmpty() throws SocketException {
        // 阻塞等待所有数据发送完毕
        while (!isEmpty()) {
            if (isClosed()) {
                throw new SocketException("Send window closed!");
            }
            tp.parkNanos(1_000_000);
        }
    }

}
