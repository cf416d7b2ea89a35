/*
 * Buffers received packets by key until a reader claims them. put stores a SendItem and adds its
 * length to recvWindowUsed, and poll removes an item and subtracts that length again. take blocks
 * by polling, parking up to 1 ms between tries on a ThreadParker that put unparks. It stops on the
 * key, on close, or on timeout. recvWindowSize only shapes the reported free space; put never
 * refuses a packet.
 */
package org.zenrovel.cloud.network.congestion;

import java.io.Closeable;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.klalb.SendItem;
import org.zenrovel.concurrent.ThreadParker;

/**
 * 接收滑动窗口,缓存已接收的数据包并统计窗口占用
 *
 * @param <K>
 * @param <V>
 */

public class ReceivePacketSlidingWindow<K, V extends NetworkPacket> implements Closeable, AutoCloseable {
	private ThreadParker tp = new ThreadParker();
	private Map<K, SendItem<V>> recvMap = new ConcurrentHashMap<>();
	private AtomicLong recvWindowUsed = new AtomicLong(0);
	private long recvWindowSize;
	/**
	 * Passed to each new SendItem; a change affects only later puts, and removal subtracts each
	 * item's own length.
	 */
	private int headerCalibrate = 0;
	private volatile boolean closed = false;


	public ReceivePacketSlidingWindow(long recvWindowSize) {
		this.recvWindowSize = recvWindowSize;
	}

	/**
	 * 用于接受窗口校准头部
	 * @param recvWindowSize
	 * @param headerCalibrate
	 */
	public ReceivePacketSlidingWindow(long recvWindowSize, int headerCalibrate) {
		this.recvWindowSize = recvWindowSize;
		this.headerCalibrate = headerCalibrate;
	}

	public void setHeaderCalibrate(int headerCalibrate) {
		this.headerCalibrate = headerCalibrate;
	}

	public int getHeaderCalibrate() {
		return this.headerCalibrate;
	}

	public void put(K sequence, V packet) {
		final SendItem<V> newitem = new SendItem<>(packet, this.headerCalibrate);
		// Replacing a key adds only the difference: old 1000 and new 1200 give +200.
		final SendItem<V> old = recvMap.put(sequence, newitem);
		long dx = 0;
		if (old != null) {
			// 替换，窗口值有变化
			dx = -old.getPacketLength();
		}
		this.recvWindowUsed.addAndGet(newitem.getPacketLength() + dx);
		// 有数据获取就唤醒
		tp.unpark();
	}

	public V poll(K key) {
		final SendItem<V> removed = recvMap.remove(key);
		if (removed != null) {
			this.recvWindowUsed.addAndGet(-removed.getPacketLength());
			return removed.getPacket();
		}
		return null;
	}

	/**
	 * Poll runs before the closed check, so packets buffered before close can still be taken.
	 */
	public V take(K key) throws SocketException {
		// blocked version
		for (; ; ) {
			var val = poll(key);
			if (val != null) {
				return val;
			}
			if (this.isClosed()) {
				throw new SocketException("Receive window closed!");
			}
			// Wakes early when put unparks.
			tp.parkNanos(1_000_000);
		}
	}

	public V take(K key, long timeoutNanos) throws SocketException, SocketTimeoutException {
		// blocked version
		var start = System.nanoTime();
		for (; ; ) {
			// The deadline is checked before polling, so a very small timeout may throw even
			// though the packet is already buffered.
			if ((System.nanoTime() - start) > timeoutNanos) {
				throw new SocketTimeoutException("Receive time out:" + (System.nanoTime() - start) + ">" + timeoutNanos);
			}
			var val = poll(key);
			if (val != null) {
				return val;
			}
			if (this.isClosed()) {
				throw new SocketException("Receive window closed!");
			}
			tp.parkNanos(1_000_000);
		}
	}

	public long getRecvWindowUsed() {
		return this.recvWindowUsed.get();
	}

	public long getRecvWindowAvaliable() {
		// Clamped at 0 because put can push usage past the window size.
		return Math.max(0, this.recvWindowSize - this.recvWindowUsed.get());
	}


	/**
	 * The live map; direct edits bypass recvWindowUsed.
	 */
	public Map<K, SendItem<V>> getRecvMap() {
		return recvMap;
	}

	public int getWindowPacketCount() {
		return recvMap.size();
	}

	public boolean isEmpty() {
		return recvMap.isEmpty();
	}


	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		// Only sets the flag; buffered packets stay and poll keeps working.
		this.closed = true;
	}

	@Override
	public String toString() {
		return "ReceivePacketSlidingWindow [recvWindowUsed=" + recvWindowUsed + ", recvWindowSize=" + recvWindowSize
				+ ", closed=" + closed + "]";
	}


}
