/*
 * Runs an NTP client loop on a thread that the constructor starts. Each pass asks every registered
 * NTPv4Protocol for its peers, sends REQUEST_COUNT rounds of requests, waits, then merges the
 * replies that putPacket stored per address into one PeerInfo per peer. Peers are ranked by root
 * distance, and the offsets of the best three are averaged and applied to the shared
 * HighAccuracyClock. A large offset is applied as a one-time full step, a medium one as a halved
 * step, and a small one as a frequency trim with a clamped integral term. The best peer becomes
 * currentClock, whose fields back the stratum, leap, delay and dispersion getters. The protocol
 * set is static, so all instances share it.
 */
package org.zenrovel.cloud.network.ntp;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.clock.NTPTimestamps;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.math.Long128;

/**
 * <p>NTP上下文</p>
 *
 */
public class NTPContext implements Closeable, AutoCloseable {

  /** 时钟 */
  private HighAccuracyClock clock;
  /** debug */
  private static final boolean debug = false;
  /** 每次请求次数 */
  private static final int REQUEST_COUNT = 5;

  /**
   * <p>
   * 对端信息
   * </p>
   *
   */

  private class PeerInfo implements Comparable<PeerInfo> {
    /** 对端地址 */
    private MultipurposeSocketAddress address;

    /** 闰秒选项 */
    private int leapIndicator = 3;
    /** 对端时钟遥测，当该值 >= 16,该时钟源应视为不可用 */
    private int stratum = 16;
    /** 参考标识 */
    private int referenceIdentifier;
    /** 轮询间隔 （2^整数）秒 */
    private int pollInterval;
    /** 时钟精度量度（整数秒）2^作为有符号整数 */
    private byte precision;

    /** 总往返延迟（固定点2^16单位为秒） */
    private long rootDelay = Integer.MAX_VALUE;
    /** 从最精确的参考时钟总延迟（固定点2^16单位为秒） */
    private long rootDispersion = Integer.MAX_VALUE;
    /** 参考时间戳 */
    private Long128 referenceTimestamp = Long128.ZERO;
    /** 上行延迟 */
    private Long128 uploadDelay;
    /** 下行延迟 */
    private Long128 downloadDelay;
    /** 往返延迟 */
    private Long128 rtt;

    @Override
    public String toString() {
      return new StringBuilder().append("PeerInfo [address=").append(address).append(", leapIndicator=").append(leapIndicator).append(", stratum=").append(stratum).append(", referenceIdentifier=")
          .append(referenceIdentifier).append(", pollInterval=").append(pollInterval).append(", precision=").append(precision).append(", rootDelay=").append(rootDelay).append(", rootDispersion=")
          .append(rootDispersion).append(", referenceTimestamp=").append(referenceTimestamp).append(", uploadDelay=").append(uploadDelay).append(", downloadDelay=").append(downloadDelay).append("]").toString();
    }

    /**
     * Half the root delay plus the root dispersion, both in 2^16 fixed-point units. For example, a
     * delay of 2000 and a dispersion of 300 give 1300, and compareTo sorts the smallest first.
     */
    private long getRootDistance() {
      return rootDelay / 2 + rootDispersion;
    }

    @Override
    public int compareTo(PeerInfo o) {
      return Long.compare(getRootDistance(), o.getRootDistance());
    }

    public Long128 getCurrentSelfDispersion128() {
      // Elapsed NTP time since the peer's reference timestamp is multiplied by
      // systemFrequencyOffset, and the 2^64 divisor rescales the product of the two fixed-point
      // values. A negative result, such as a reference time ahead of the local clock, is clamped
      // to zero.
      Long128 vk = clock.getCurrentTimeNTP128().subtract(referenceTimestamp).multiply(systemFrequencyOffset).divide(Long128.ONE.shiftLeft(64));
      Long128 vkl;
      if (vk.signum() < 0)
        vkl = Long128.ZERO;
      else
        vkl = vk;
      return vkl;
    }

    public long getCurrentRootDispersion() {
      // Shifting right by 48 converts the 128-bit value to the 2^16 units of rootDispersion. The
      // sum is capped at Integer.MAX_VALUE, the same value an unset peer starts with.
      Long128 vkl = getCurrentSelfDispersion128().shiftRight(48);
      long rez = rootDispersion + vkl.longValue();
      if (rez > Integer.MAX_VALUE)
        rez = Integer.MAX_VALUE;
      return rez;
    }

    /**
     * 计算相对差
     * 
     * @return 时间
     */
    public Long128 getAdj() {
      // Half of (upload delay minus download delay), converted to nanoseconds, estimates the clock
      // offset. For example, 30 ms up and 10 ms down give +10 ms. Both delays must be set, as
      // mergeResponses does for every peer it returns.
      return NTPTimestamps.ntp128BitToNanosInterval(uploadDelay.subtract(downloadDelay).shiftRight(1));
    }

  }

  // 系统相位差 (秒/秒)

  private Long128 systemFrequencyOffset =
      NTPTimestamps.nanosToNtp128BitTimeInterval(new Long128(5000L));

  // 本地精度

  private Long128 localPrecision = NTPTimestamps.nanosToNtp128BitTimeInterval(new Long128(1000L));

  // 校准阈值0
  private static final Long128 adjustThreshold0 = Long128.valueOf((long) 1e9);
  // 校准阈值1
  private static final Long128 adjustThreshold1 = Long128.valueOf((long) 1e8);

  /**
   * Allows the full step only once per context. Later offsets above one second fall through to the
   * halving branch.
   */
  private AtomicBoolean firstSync = new AtomicBoolean(true);

  // 最小stratum

  private int minStratum = 16;

  // 当前时钟源

  private volatile PeerInfo currentClock = new PeerInfo();

  /**
   * Volatile so the send thread sees a close() made from another thread.
   */
  private volatile boolean closed = false;

  /**
   * 初始化上下文
   *
   * @param clock 时钟
   */

  public NTPContext(HighAccuracyClock clock) {
    super();
    this.clock = clock;
    // 发送线程
    Thread ts = new Thread(send);
    // The thread starts before any protocol may be registered. While ios is empty, each pass only
    // sleeps and skips merging.
    ts.setName("NTPv4 Send Thread");
    ts.start();
  }

  public void syncToSystem() {
    clock.syncToClock(new HighAccuracyClock());
    minStratum = 15;
    currentClock.stratum = Math.min(currentClock.stratum, minStratum);
    currentClock.leapIndicator = 0;
  }

  /**
   * @return the minStratum
   */

  public int getMinStratum() {
    return minStratum;
  }

  /**
   * @param minStratum the minStratum to set
   */

  public void setMinStratum(int minStratum) {
    this.minStratum = minStratum;
  }

  /**
   * @return the stratum
   */

  public int getStratum() {
    return currentClock.stratum;
  }

  /**
   * @return the time source
   */

  public HighAccuracyClock getClock() {
    return clock;
  }

  // 发送线程

  private Runnable send = new Runnable() {

    @Override
    public void run() {
      // Each pass clears old replies, snapshots the peers of each protocol, and sends
      // REQUEST_COUNT rounds 100 ms apart. It then waits 500 ms for late replies before merging,
      // so one pass takes at least about one second. A send failure for one peer is ignored so the
      // other peers are still asked.
      while (!closed) {
        try {
          clearPackets();
          Map<NTPv4Protocol, List<NTPv4Protocol.NTPPeer>> mlp = new HashMap<>();
          ios.forEach(v -> mlp.put(v, v.getPeersWillSend()));
          for (int i = 0; i < REQUEST_COUNT; i++) {
            Set<Map.Entry<NTPv4Protocol, List<NTPv4Protocol.NTPPeer>>> mlps = mlp.entrySet();
            for (Iterator<Map.Entry<NTPv4Protocol, List<NTPv4Protocol.NTPPeer>>> iterator = mlps.iterator(); iterator.hasNext();) {
              Map.Entry<NTPv4Protocol, List<NTPv4Protocol.NTPPeer>> object = iterator.next();
              List<NTPv4Protocol.NTPPeer> val = object.getValue();
              for (NTPv4Protocol.NTPPeer perr : val) {
                try {
                  // 按顺序迭代发送
                  object.getKey().request(perr);
                } catch (IOException e) {
                }
              }
            }
            Thread.sleep(100);
          }
          Thread.sleep(500);

          // 响应
          if (!mlp.isEmpty())
            mergeAndApply();
        } catch (InterruptedException e) {
          // An interrupt is printed and the loop goes on; only the closed flag ends it.
          e.printStackTrace();
        }
      }

    }

  };

  // 接收数据包

  private ConcurrentHashMap<MultipurposeSocketAddress, List<NTPv4Packet>> recvmap = new ConcurrentHashMap<>();

  /**
   * 清理数据包
   */

  protected void clearPackets() {
    recvmap.clear();
  }

  /**
   * 添加数据包
   * 
   * @param nv4 数据包
   * @param inetSocketAddress 地址
   */

  protected void putPacket(NTPv4Packet nv4, MultipurposeSocketAddress inetSocketAddress) {
    // Every incoming packet first prunes stored addresses that no registered protocol still knows
    // as a peer.
    checkIP();
    List<NTPv4Packet> newv = new Vector<>();
    // putIfAbsent makes concurrent first packets from one address share a single list; the losing
    // fresh Vector is discarded.
    List<NTPv4Packet> oldv = recvmap.putIfAbsent(inetSocketAddress, newv);
    if (oldv == null)
      oldv = newv;
    // Locking the list makes the add and the trim one step. Only the newest 10 packets are kept,
    // with the oldest removed from the front.
    synchronized (oldv) {
      oldv.add(nv4);
      // 最多处理10条
      while (oldv.size() > 10)
        oldv.remove(0);
    }
  }

  /**
   * 删除无用地址
   */
  @SuppressWarnings("deprecation")
  private void checkIP() {
    Set<Map.Entry<MultipurposeSocketAddress, List<NTPv4Packet>>> ens = recvmap.entrySet();
    for (Iterator<Map.Entry<MultipurposeSocketAddress, List<NTPv4Packet>>> iterator = ens.iterator(); iterator.hasNext();) {
      Map.Entry<MultipurposeSocketAddress, List<NTPv4Packet>> entry = iterator.next();
      // An entry survives if any registered protocol's findPeer returns non-null for its address.
      // The flag skips further lookups once one is found.
      AtomicBoolean ab = new AtomicBoolean(false);
      ios.forEach(x -> {
        if (ab.get())
          return;
        if (x.findPeer(entry.getKey()) != null)
          ab.set(true);
      });
      if (!ab.get())
        iterator.remove();
    }
  }

  /**
   * 合并并设置系统时间
   */
  public void mergeAndApply() {
    // mergeResponses reads whatever replies recvmap holds right now, so a call outside the send
    // loop uses a partial set.
    List<PeerInfo> peerInfo = mergeResponses();
    selectAndApply(peerInfo);
  }

  /** 当前的平均相对差 */
  private long avgAdj = 0;
  /** 累计相对差 */
  private Long128 inte = new Long128(0);


  // 是根据相对差更改

  private void selectAndApply(List<PeerInfo> peerInfo) {
    // Sorting is ascending by root distance, so index 0 is the closest peer and becomes
    // currentClock.
    Collections.sort(peerInfo);
    if (!peerInfo.isEmpty()) {
      PeerInfo pix = peerInfo.get(0);
      currentClock = pix;
      // 取最好的三个
      int m = Math.min(peerInfo.size(), 3);
      Long128 bi = Long128.ZERO;
      int i = 0;
      for (i = 0; i < m; i++) {
        PeerInfo pi = peerInfo.get(i);
        Long128 adjt = pi.getAdj();
        bi = bi.add(adjt);
      }
      // 相对差
      Long128 delta = bi.divide(Long128.valueOf(i));
      // 修正相对差
      avgAdj = (avgAdj * 7 + delta.abs().longValue()) / 8;
      Long128 deltaabs = delta.abs();
      // Offsets above 1e9 ns step the clock fully on the first sync only. Offsets above 1e8 ns
      // step it by half, so 300 ms becomes a 150 ms step. Smaller offsets go to the frequency
      // branch.
      if (deltaabs.compareTo(adjustThreshold0) > 0 && firstSync.compareAndSet(true, false)) {
        Long128 adjustment = delta;
        clock.adjustClock(adjustment);
      } else if (deltaabs.compareTo(adjustThreshold1) > 0) {
        // Halving goes through BigDecimal, and toBigInteger truncates any fraction toward zero.
        Long128 adjustment = Long128.valueOf((new BigDecimal(delta.toBigInteger())).multiply(BigDecimal.valueOf(0.5)).toBigInteger());
        clock.adjustClock(adjustment);
      } else {
        // 计算频率
        Long128 fadj = delta.divide(20L).add(inte.divide(200L));

        clock.setFrequency(1000000000L + fadj.longValue());
        // The integral is updated after it is used and clamped to ±5,000,000, which limits its
        // frequency contribution to ±25,000.
        inte = inte.add(delta);
        if (inte.compareTo(Long128.valueOf(5000000L)) > 0) {
          inte = Long128.valueOf(5000000L);
        } else if (inte.compareTo(Long128.valueOf(-5000000L)) < 0) {
          inte = Long128.valueOf(-5000000L);
        }
      }
    }
  }

  /**
   * 合并各对端的响应
   * 
   * @return 对端信息
   */
  private List<PeerInfo> mergeResponses() {
    // Each stored address yields at most one PeerInfo. The metadata comes from the last accepted
    // packet, while the delays and rtt are minima over all accepted packets.
    List<PeerInfo> peerInfo = new ArrayList<>();
    Set<Map.Entry<MultipurposeSocketAddress, List<NTPv4Packet>>> ens = recvmap.entrySet();
    for (Iterator<Map.Entry<MultipurposeSocketAddress, List<NTPv4Packet>>> iterator = ens.iterator(); iterator.hasNext();) {
      Map.Entry<MultipurposeSocketAddress, List<NTPv4Packet>> entry = iterator.next();
      List<NTPv4Packet> newv = entry.getValue();
      PeerInfo pi = null;

      // Iterating over a copy lets putPacket keep appending to the live list during the merge.
      for (NTPv4Packet pack : new ArrayList<>(newv)) {
        int li = pack.getLeapIndicator();
        // 3: 时钟未同步
        if (li == 3)
          continue;
        int stratum = pack.getStratum();
        // Stratum 0 is treated as 16, so the packet is dropped below.
        if (stratum == 0)// 1-15
          stratum = 16;
        int mode = pack.getMode();
        // Mode 2 adds one only while the stratum is below minStratum, and mode 4 always adds one.
        // For example, stratum 15 in mode 4 becomes 16 and is discarded.
        switch (mode) {
          case 2: // server
            if (stratum < minStratum)
              stratum++;
            break;
          case 4: // 广播
            stratum++;
            break;
          default:
            break;
        }
        if (stratum >= 16)
          continue;

        if (pi == null) {
          pi = new PeerInfo();
          pi.address = entry.getKey();
        }
        pi.leapIndicator = pack.getLeapIndicator();
        pi.stratum = stratum;
        pi.referenceIdentifier = pack.getReferenceIdentifier();
        pi.pollInterval = pack.getPollInterval();
        pi.precision = pack.getPrecision();
        pi.rootDelay = pack.getRootDelay();
        pi.rootDispersion = pack.getRootDispersion();

        pi.referenceTimestamp = pack.getReferenceTimestamp128();
        // uploadD is server receive minus client originate, and downloadD is client destination
        // minus server transmit. Clock offset enters the two with opposite signs, which getAdj
        // relies on.
        Long128 uploadD = pack.getReceiveTimestamp128().subtract(pack.getOriginateTimestamp128());
        Long128 downloadD = pack.getDestinationTimestamp128().subtract(pack.getTransmitTimestamp128());
        Long128 rtt = uploadD.add(downloadD);

        // Each minimum is tracked on its own, so the upload and download minima may come from
        // different packets.
        if (pi.uploadDelay == null) {
          pi.uploadDelay = uploadD;
        } else {
          if (pi.uploadDelay.compareTo(uploadD) > 0)// 最小
            pi.uploadDelay = uploadD;
        }

        if (pi.downloadDelay == null) {
          pi.downloadDelay = downloadD;
        } else {
          if (pi.downloadDelay.compareTo(downloadD) > 0)// 最小
            pi.downloadDelay = downloadD;
        }

        if (pi.rtt == null) {
          pi.rtt = rtt;
        } else {
          if (pi.rtt.compareTo(rtt) > 0)// 最小
            pi.rtt = rtt;
        }
      }
      if (pi != null) {
        // pi exists only once a packet was accepted, so rtt is set. The measured rtt in 2^16 units
        // is added to root delay, and local precision (at least 1 unit) is added to dispersion,
        // both capped at Integer.MAX_VALUE.
        long ndl = pi.rootDelay + pi.rtt.shiftRight(48).longValue();
        pi.rootDelay = Math.min(ndl, Integer.MAX_VALUE);
        long ndsp = pi.rootDispersion + Math.max(localPrecision.shiftRight(48).longValue(), 1);
        pi.rootDispersion = Math.min(ndsp, Integer.MAX_VALUE);
        peerInfo.add(pi);
      }

    }
    return peerInfo;
  }

  @Override
  public String toString() {
    return new StringBuilder().append("NTPContext [clock=").append(clock).append(", systemFrequencyOffset=").append(systemFrequencyOffset).append(", minStratum=").append(minStratum)
        .append(", leapIndicator=").append(currentClock.leapIndicator).append(", stratum=").append(currentClock.stratum).append(", referenceIdentifier=").append(currentClock.referenceIdentifier)
        .append(", pollInterval=").append(currentClock.pollInterval).append(", localPrecision=").append(localPrecision).append(", rootDelay=").append(currentClock.rootDelay).append(", rootDispersion=")
        .append(currentClock.rootDispersion).append(", referenceTimestamp=").append(NTPTimestamps.ntp128ToString(currentClock.referenceTimestamp)).append("]").toString();
  }

  /**
   * @return the systemFrequencyOffset 系统频率偏差
   */

  public Long128 getSystemFrequencyOffset() {
    return systemFrequencyOffset;
  }

  /**
   * @param systemFrequencyOffset the systemFrequencyOffset to set 系统频率偏差
   */

  public void setSystemFrequencyOffset(Long128 systemFrequencyOffset) {
    this.systemFrequencyOffset = systemFrequencyOffset;
  }

  /**
   * @return the localPrecision 本地精度
   */

  public Long128 getLocalPrecision() {
    return localPrecision;
  }

  /**
   * @param localPrecision the localPrecision to set 本地精度
   */

  public void setLocalPrecision(Long128 localPrecision) {
    this.localPrecision = localPrecision;
  }

  /**
   * @return the leapIndicator
   */

  public int getLeapIndicator() {
    return currentClock.leapIndicator;
  }

  /**
   * @return the referenceIdentifier
   */

  public int getReferenceIdentifier() {
    return currentClock.referenceIdentifier;
  }

  /**
   * @return the pollInterval
   */

  public int getPollInterval() {
    return currentClock.pollInterval;
  }

  /**
   * @return the rootDelay
   */

  public long getRootDelay() {
    return currentClock.rootDelay;
  }

  /**
   * @return the rootDispersion
   */

  public long getRootDispersion() {
    return currentClock.rootDispersion;
  }

  /**
   * @return the referenceTimestamp
   */

  public Long128 getReferenceTimestamp() {
    return currentClock.referenceTimestamp;
  }

  /**
   * @return 64位NTP参考时间戳
   */

  public Long128 getReferenceTimestamp64() {
    return NTPTimestamps.ntp128To64(currentClock.referenceTimestamp);
  }

  /**
   * Computed at call time for currentClock, so the value grows as time passes since its reference
   * timestamp.
   */
  public Long128 getCurrentSelfDispersion128() {
    return currentClock.getCurrentSelfDispersion128();
  }

  public long getCurrentRootDispersion() {
    return currentClock.getCurrentRootDispersion();
  }

  /** 套接字 */
  private static Set<NTPv4Protocol> ios = Collections.synchronizedSet(new HashSet<>());

  /**
   * 注册协议
   * 
   * @param ntPv4Protocol 协议
   */

  public void registerIO(NTPv4Protocol ntPv4Protocol) {
    // ios is static, so a protocol registered here is seen by every context's send loop and
    // address pruning.
    ios.add(ntPv4Protocol);
  }

  /**
   * 注销协议
   * 
   * @param ntPv4Protocol 协议
   */

  public void unregisterIO(NTPv4Protocol ntPv4Protocol) {
    ios.remove(ntPv4Protocol);
  }

  public boolean isClosed() {
    return closed;
  }

  @Override
  public void close() throws IOException {
    // This only sets the flag. The send thread exits after finishing its current pass, including
    // that pass's sleeps.
    closed = true;
  }

}
