package org.zenrovel.cloud.network.monitor;

import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.math.Long128;

/**
 * 时间戳流量分析图
 */
public interface TimestampMonitor<K> {

	/**
	 * @return the name
	 */
	public String getName();

	/**
	 * @param name the name to set
	 */
	public void setName(String name);

	/**
	 * 获取时钟
	 * @return 时钟
	 */

	public HighAccuracyClock getClock();

	/**
	 * 记录一个参数
	 * 
	 * @param key 标识
	 * @param packetCount 包数量
	 * @param dataSize 包大小
	 * @return 成功状态
	 */

	public boolean recordPacket(K key, int packetCount, int dataSize);

	/**
	 * This form also records a delay. The overloads that take a Long128 timestamp measure from
	 * that point; the others measure from the current time.
	 */
	public boolean recordPacket(K key, Long128 delay, int packetCount, int dataSize);

	/**
	 * 记录一个参数
	 * 
	 * @param key 标识
	 * @param delay 延迟
	 * @param packetCount 包数量
	 * @param dataSize 包大小
	 * @param packetDelta 包间隔
	 * @return 成功状态
	 */

	public boolean recordPacket(K key, Long128 delay, int packetCount, int dataSize, long packetDelta);

	/**
	 * 记录一个参数
	 * 
	 * @param key 标识
	 * @param packetCount 包数量
	 * @param dataSize 包大小
	 * @param packetDelta 包间隔
	 * @return 成功状态
	 */

	public boolean recordPacket(K key, int packetCount, int dataSize, long packetDelta);

	/**
	 * 清除超期数据
	 */

	public void cleanup();

	/**
	 * 清除超期数据
	 * 
	 * @param timestamp 时间戳
	 * @param timewindowns 只需要多少个纳秒的数据
	 */

	public void cleanup(Long128 timestamp, long timewindowns);

	/**
	 * 计算时间窗内的流量
	 * 
	 * @param timewindowns 纳秒
	 * @return 流量
	 */

	public long calculateDataVolume(long timewindowns);

	/**
	 * 计算时间窗内的流量
	 * 
	 * @param timestamp 时间戳
	 * @param timewindowns 纳秒
	 * @return 流量
	 */

	public long calculateDataVolume(Long128 timestamp, long timewindowns);

	/**
	 * 计算时间窗内的包
	 * 
	 * @param timewindowns 纳秒
	 * @return 数据范畴
	 */

	public long calculatePacketCount(long timewindowns);

	/**
	 * 计算时间窗内的包
	 * 
	 * @param timestamp 时间戳
	 * @param timewindowns 纳秒
	 * @return 数据范畴
	 */

	public long calculatePacketCount(Long128 timestamp, long timewindowns);

	/**
	 * 计算时间窗内的带宽
	 * 
	 * @param timewindowns 纳秒
	 * @return 流量
	 */

	public long calculateBandwidth(long timewindowns);

	/**
	 * 计算时间窗内的带宽
	 * 
	 * @param timestamp 时间戳
	 * @param timewindowns 纳秒
	 * @return 流量
	 */

	public long calculateBandwidth(Long128 timestamp, long timewindowns);

	/**
	 * 计算时间窗内的包速率
	 * 
	 * @param timewindowns 纳秒
	 * @return 流量
	 */

	public long calculatePacketRate(long timewindowns);

	/**
	 * 计算时间窗内的包速率
	 * 
	 * @param timestamp 时间戳
	 * @param timewindowns 纳秒
	 * @return 流量
	 */

	public long calculatePacketRate(Long128 timestamp, long timewindowns);

	/**
	 * 计算时间窗内的流量状态
	 * 
	 * @param timewindowns 纳秒
	 * @return 流量
	 */

	public TrafficStats calculateTrafficStats(long timewindowns);

	/**
	 * 计算时间窗内的流量状态
	 * 
	 * @param timestamp 时间戳
	 * @param timewindowns 纳秒
	 * @return 流量
	 * @see TimestampMonitor#calculateTrafficStats(long)
	 */

	public TrafficStats calculateTrafficStats(Long128 timestamp, long timewindowns);

	/**
	 * 查询最近的一个延迟(平均数)
	 * 
	 * @return 延迟
	 */

	public long getRecentDelay();

	/**
	 * 获取最近的延迟的条目
	 * 
	 * @return 延迟记录条目
	 */

	public TimestampMonitorValue getRecentDelayEntry();

	/**
	 * 查询现在还保留的数据数量
	 * 
	 * @return 数量
	 */

	public long getTotalDataSize();

	/**
	 * 查询现在还保留的包的数量
	 * 
	 * @return 数量
	 */

	public long getTotalPackets();

	/**
	 * This is the number of stored entries. It differs from getTotalPackets() because one entry
	 * can carry a packetCount of many packets.
	 */
	public int getEntryCount();

	/**
	 * 重置统计带宽
	 */

	public void reset();

	/**
	 * This is declared again here only to document it; every implementation already inherits
	 * Object.toString().
	 */
	@Override
	public String toString();

}
