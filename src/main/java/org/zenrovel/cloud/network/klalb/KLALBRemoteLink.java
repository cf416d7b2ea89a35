/*
 * Keeps one KLALB link to a remote host alive, carrying control packets and IPv6 packets. startIO
 * starts a sampling thread and a state-manager thread. On each attempt the state manager reuses
 * the given packet link or dials a new one, builds a congestion algorithm and a send window, then
 * starts a sender and a receiver and runs a heartbeat until the link closes, retrying after a
 * reliability-based cooling time until close(). The sender does the address handshake, pings and
 * batched flushes; the receiver answers requests, learns addresses and turns PONG timestamps and
 * hop-by-hop TLVs into delay samples. Outgoing IPv6 packets are written only in state 2;
 * OAM-tagged ones wait in the window for postcard acks, and the rest go to the reroute consumer.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.SocketTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.jctools.queues.MpscArrayQueue;
import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.clock.NTPTimestamps;
import org.zenrovel.cloud.clock.ReliabilityBackoffTimeClock;
import org.zenrovel.cloud.clock.WatchDogTimer;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ThreadTool;
import org.zenrovel.cloud.network.congestion.BBRCongestionAlgorithm;
import org.zenrovel.cloud.network.congestion.CongestionAlgorithm;
import org.zenrovel.cloud.network.congestion.CongestionAlgorithms;
import org.zenrovel.cloud.network.congestion.DetnetCongestionAlgorithm;
import org.zenrovel.cloud.network.congestion.SendPacketSlidingWindow;
import org.zenrovel.cloud.network.ipv6.ControlledIPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;
import org.zenrovel.cloud.network.ipv6.IPv6HopByHopTLV;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.ipv6.KLALBOAMHopByHopTLV;
import org.zenrovel.cloud.network.ipv6.KLALBPassportHopByHopTLV;
import org.zenrovel.cloud.network.ipv6.Neighbor;
import org.zenrovel.cloud.network.ipv6.PostcardEntry;
import org.zenrovel.cloud.network.ipv6.RouteItem;
import org.zenrovel.cloud.network.monitor.CostSupplierFactory;
import org.zenrovel.cloud.network.monitor.DelayMonitorData;
import org.zenrovel.cloud.network.monitor.LinkStatus;
import org.zenrovel.cloud.network.monitor.SpeedAndTrafficAndDelayMonitorDataImpl;
import org.zenrovel.cloud.network.monitor.TimestampMonitorValue;
import org.zenrovel.cloud.network.perf.TESTNPacket;
import org.zenrovel.cloud.network.te.BandwidthDistributer;
import org.zenrovel.concurrent.SpinLock;
import org.zenrovel.concurrent.ThreadParker;
import org.zenrovel.math.Long128;

/**
 * 云平台网络链路<br>
 * 表达对特定实体机的链路<br>
 * 所对应的连接为特定的物理机通道<br>
 *
 */
public class KLALBRemoteLink extends AbstractControlledIPv6NetworkLink implements ControlledIPv6NetworkLink {

	/**
	 * Passed as the third argument to every send window built by the state manager.
	 */
	private static final int HEADER_CALIBRATE = 40;
	private static final boolean debug = false;
	private static final boolean showpacket = false;
	/**
	 * Set only by close(); once true, the sender, receiver and sampling loops end and the state
	 * manager stops retrying.
	 */
	private volatile boolean closed = false;// 关闭标志
	private volatile KLALBController klalbController;// 控制器
	/**
	 * Null until a VADDR packet arrives; while null, the sender asks for it again on each ping
	 * tick.
	 */
	private volatile IPv6AddressGroup remoteVaddr;// 对端VADDR
	private HighAccuracyClock sysclk;// 系统时钟
	private String name;// 链路名称

	public KLALBController getKlalbController() {
		return klalbController;
	}

	public IPv6AddressGroup getRemoteVaddr() {
		return remoteVaddr;
	}

	/**
	 * 等待远程VADDR可用
	 * 
	 * @throws SocketTimeoutException
	 */
	public void waitForRemoteVaddrAvaliable(long timeout) throws SocketTimeoutException {

		// Polls once per millisecond; timeout is in milliseconds, so 50 allows 50,000,000 ns. The
		// do-while checks at least once even for a timeout of 0, and an interrupt is printed and
		// ignored.
		long s = System.nanoTime();
		do {
			if (remoteVaddr != null) {
				return;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (System.nanoTime() - s <= timeout * 1000000L);
		throw new SocketTimeoutException();
	}

	public SpeedAndTrafficAndDelayMonitorDataImpl getMonitor() {
		return monitor;
	}

	public String toString() {
		return remoteVaddr + "\t" + name + "\n" + status + "\t" + monitor.toString();
	}

	/**
	 * The heartbeat sets 1 or 2, a failed attempt or close() sets 0; sendPacket and isUp need 2.
	 */
	private LinkStatus status = new LinkStatus();// 链路状态
	private SpeedAndTrafficAndDelayMonitorDataImpl monitor;// 链路监视器
	/**
	 * Volatile because the state manager replaces it on each dialed attempt while other threads
	 * read it.
	 */
	private volatile KLALBPacketLink kplink;// 输入输出流
	private MultipurposeSocketAddress bindAddress;// 绑定的地址
	/**
	 * Non-null selects dial mode: the state manager makes a new packet link from it on each
	 * attempt.
	 */
	private MultipurposeSocketAddress socketAddress;// 连接地址
	private IPv6AddressGroup addressGroup;// 本端地址
	/**
	 * Set from the peer's ADDR packet; while null the sender keeps asking, and getNeighborsInfo
	 * returns no neighbor.
	 */
	private IPv6AddressGroup peerAddress;// 对端地址
	private CongestionAlgorithm algorithm;// 拥塞控制
	/**
	 * Rebuilt on each attempt; null before the first, so isCongestion reports true.
	 */
	private SendPacketSlidingWindow<UUID, IPv6Packet> sendWindow;// 发送滑动窗口

	/**
	 * 设置虚拟链路
	 * 
	 * @param kplink
	 */
	public void setKplink(KLALBPacketLink kplink) {
		this.kplink = kplink;
	}

	public KLALBPacketLink getKplink() {
		return kplink;
	}

	public MultipurposeSocketAddress getSocketAddress() {
		return socketAddress;
	}

	public MultipurposeSocketAddress getBindAddress() {
		return bindAddress;
	}

	public List<IPv6AddressGroup> getAddressGroups() {
		List<IPv6AddressGroup> list = new ArrayList<>();
		list.add(addressGroup);
		return list;
	}

	public IPv6AddressGroup getPeerAddress() {
		return peerAddress;
	}

	/**
	 * PACKET模式
	 * 
	 * @param controller
	 */
	public KLALBRemoteLink(KLALBController controller, MultipurposeSocketAddress mpa, IPv6AddressGroup address) {
		this(controller, mpa, null, address);
	}

	/**
	 * PACKET模式
	 * 
	 * @param controller
	 */
	public KLALBRemoteLink(KLALBController controller, KLALBPacketLink kpl, IPv6AddressGroup address) {
		// socketAddress stays null, so the state manager reuses this packet link and cannot redial
		// it once it closes.
		this.klalbController = controller;
		this.sysclk = klalbController.getClock();
		this.kplink = kpl;
		this.addressGroup = address;
		this.monitor = new SpeedAndTrafficAndDelayMonitorDataImpl(sysclk);
		this.name = kpl.toString();
	}

	private KLALBRemoteLink(KLALBController controller, MultipurposeSocketAddress mpa,
			MultipurposeSocketAddress bindaddr, IPv6AddressGroup address) {
		this.klalbController = controller;
		this.sysclk = klalbController.getClock();
		this.socketAddress = mpa;
		this.bindAddress = bindaddr;
		this.addressGroup = address;
		this.monitor = new SpeedAndTrafficAndDelayMonitorDataImpl(sysclk);
		// With no bind address the name is just the arrow and the target.
		if (bindaddr == null)
			this.name = "→" + mpa.toString();
		else {
			this.name = bindaddr.toString() + "→" + mpa.toString();
		}
	}

	public KLALBRemoteLink(KLALBController controller, MultipurposeSocketAddress mpa, MultipurposeSocketAddress bind) {
		// No local address group; the receiver derives one from the peer's ADDR packet.
		this(controller, mpa, bind, null);
	}

	public KLALBRemoteLink(KLALBController controller, MultipurposeSocketAddress mpa) {
		// The cast selects the constructor taking an IPv6AddressGroup.
		this(controller, mpa, (IPv6AddressGroup) null);
	}

	public KLALBRemoteLink(KLALBController controller, KLALBPacketLink link) {
		// If the group is still null when the state manager runs, it generates a random one.
		this(controller, link, null);
	}

	/**
	 * One per attempt; all writes to the packet link, from this loop or from sendDirect, hold
	 * sendLock.
	 */
	private class RemoteSender implements Runnable {

		/**
		 * Bounded to 8192 packets; getQueueUsed sums their byte lengths.
		 */
		private MpscArrayQueue<KLALBPacket> sendQueue = new MpscArrayQueue<>(8192);// 发送队列，负责缓冲用户需要发送多KLALBPacket
		/**
		 * Fed after each flush and each direct write; a barking watchdog makes the heartbeat mark
		 * the link down.
		 */
		private WatchDogTimer watchdog = new WatchDogTimer(400000000L);// 看门狗，防止连接停止时无法监测到
		private ThreadParker tlock = new ThreadParker();// 线程锁，保证线程挂起和唤醒控制
		private volatile long time = System.nanoTime();// PING间隔计时
		/**
		 * In nanoseconds, since it is compared with System.nanoTime differences: 100,000,000 is
		 * 100 ms.
		 */
		private volatile long pingInterval = 100000000L;// PING的发送间隔

		/**
		 * True at most once per interval and resets the timer, so with 1 ms ticks and 100 ms
		 * interval about one ping per 100 ms.
		 */
		private boolean checkPingTime() {
			long cu = System.nanoTime();
			if (cu - time > pingInterval) {
				time = cu;
				return true;
			}
			return false;
		}

		public Queue<KLALBPacket> getSendQueue() {
			return sendQueue;
		}

		public WatchDogTimer getWatchdog() {
			return watchdog;
		}

		public long getPingInterval() {
			return pingInterval;
		}

		/**
		 * 设置PING发包时间
		 * 
		 * @param pingInterval
		 */
		public void setPingInterval(long pingInterval) {
			this.pingInterval = pingInterval;
		}

		/**
		 * The heartbeat overwrites this every pass with the configured Nagle delay time.
		 */
		private volatile long flushInterval = 1000000L;// ns
		/**
		 * Serializes writes and flushes on the packet link between this loop and sendDirect
		 * callers such as the receiver.
		 */
		private Lock sendLock = new SpinLock();

		public long getFlushInterval() {
			return flushInterval;
		}

		public void setFlushInterval(long flushInterval) {
			this.flushInterval = flushInterval;
		}

		private long flushTime = System.nanoTime();

		@Override
		public void run() {
			try {
				sendLock.lock();// the receiver may already answer through sendDirect
				try {
				/* 通告地址请求包 */
				writeKLALBPacketToKPL(new ADDRREQPacket());
				// Each handshake packet is written twice; the burst is under sendLock and flushed
				// once so a receiver reply cannot interleave.
				writeKLALBPacketToKPL(new ADDRREQPacket());

				// Without a local group no ADDR is sent; the peer's ADDR reply supplies one.
				if (addressGroup != null) {
					/* 发送地址信息 */
					writeKLALBPacketToKPL(new ADDRPacket(addressGroup));
					writeKLALBPacketToKPL(new ADDRPacket(addressGroup));
				}
				/* 通告虚拟地址请求包 */
				writeKLALBPacketToKPL(new VADDRREQPacket());
				writeKLALBPacketToKPL(new VADDRREQPacket());

				/* 通告虚拟地址 */
				writeKLALBPacketToKPL(new VADDRPacket(klalbController.getSelf()));
				// The peer closes for good if this equals its own virtual address.
				writeKLALBPacketToKPL(new VADDRPacket(klalbController.getSelf()));
				/* 刷新输出 */
				kplink.flush();
				} finally {
					sendLock.unlock();
				}

				/* 进入主循环 */
				while (!kplink.isClosed() && !closed) {

					// These calls take sendLock through sendDirect, so they run outside the flush
					// block; missing VADDR or ADDR is re-requested every ping interval.
					if (checkPingTime()) {
						ping();// 检查PING报文发送时间
						if (remoteVaddr == null) {
							sendPacket(new VADDRREQPacket());// 补发VADDR
						}
						if (peerAddress == null) {
							sendPacket(new ADDRREQPacket());// 补发ADDR
						}
					}
					long curr = System.nanoTime();
					// Flushes at most once per flushInterval, so direct writes in between are
					// batched.
					if (curr - flushTime >= flushInterval) {
						flushTime = curr;
						sendLock.lock();
						try {
							kplink.flush();// 确保数据完成发送
							watchdog.feed();
						} finally {
							sendLock.unlock();
						}

					}

					// send and sendDirect unpark this early.
					tlock.parkNanos(1000000L);// 挂起1毫秒
				}
			} catch (StreamCorruptedException sce) {
				sce.printStackTrace();
				return;
			} catch (IOException | UnresolvedAddressException e) {
			} finally {

				try {
					kplink.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				tpk.unpark();
			}
		}

		/**
		 * 发送数据包
		 * 
		 * @param blk
		 */
		public boolean send(KLALBPacket blk) {
			// Wakes the loop only if the queue accepted the packet.
			boolean b = sendQueue.add(blk);
			if (b) {
				tlock.unpark();
			}
			return b;
		}

		/**
		 * Errors are not thrown: a failed write closes the link and wakes the heartbeat. The
		 * watchdog is fed even after a failure.
		 */
		public void sendDirect(KLALBPacket blk) {
			sendLock.lock();
			try {
				writeKLALBPacketToKPL(blk);
			} catch (IOException | UnresolvedAddressException e) {
				try {
					kplink.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tpk.unpark();
			} finally {
				sendLock.unlock();
			}
			watchdog.feed();
			tlock.unpark();
		}

		public long getQueueUsed() {
			long used = 0;
			for (KLALBPacket pack : sendQueue) {
				used += pack.getTotalLength();
			}
			return used;
		}

	}

	/**
	 * One per attempt, shared by every receiver thread started for it.
	 */
	private class RemoteReceiver implements Runnable {

		/**
		 * Fed on each packet read.
		 */
		private WatchDogTimer watchdog = new WatchDogTimer(400000000L);

		/**
		 * Both start very large: the heartbeat needs rtt below 1 s, so the link stays down until
		 * the first PONG, and the first sample becomes the minimum.
		 */
		private long rtt = 9007199254740991L;// 往返延迟
		private long rttMin = 9007199254740991L;// 往返延迟最小值

		/**
		 * Only the first VADDR on this connection sets state 2 and reports an online change.
		 */
		AtomicBoolean fst = new AtomicBoolean(true);// 第一次VADDR接收

		@Override
		public void run() {
			KLALBPacket kpp, kppb;
			try {
				/* 进入主循环 */
				while (!kplink.isClosed() && !closed) {
					// A null read ends the loop; the finally block closes the link.
					if ((kppb = readKLALBPacketFromKPL()) == null) {
						/* 连接被拒绝，停止之 */
						return;
					}
					watchdog.feed();
					/* 处理包 */
					kpp = kppb;
					debugShowPacket("RX", kpp);
					UUID val = null;
					/* 接受数据包 */
					long delay = TimestampMonitorValue.NO_DELAY;
					switch (kpp.getType()) {
					case KLALBPacket.PING:
						/* 发送PONG时，提取当前系统包发送时间 */
						long pct = System.nanoTime() - kpp.getRcvtime();
						Long128 curr = sysclk.getCurrentTimeNanos();
						Long128 rcv = curr.subtract(pct);
						NTPTimestamps.nanosToNtp128BitTimestamp(curr);
						PONGPacket pong = new PONGPacket(((PINGPacket) kpp).getTime(), 
								NTPTimestamps.ntp128To64(NTPTimestamps.nanosToNtp128BitTimestamp(rcv)).longValue(),
								NTPTimestamps.ntp128To64(NTPTimestamps.nanosToNtp128BitTimestamp(curr)).longValue(),
								
								monitor.getUploadBandwidth().calculateBandwidth(500000000L),
								monitor.getDownloadBandwidth().calculateBandwidth(500000000L));
						sendPacket(pong);
						break;
					case KLALBPacket.VADDR:
						// Matching our own virtual address means the link reached this node;
						// close() sets closed, so no retry follows.
						IPv6AddressGroup vdr = ((VADDRPacket) kpp).getVaddr();
						if (vdr.getAddress().equals(klalbController.getSelf().getAddress())) {
							close();// VADDR一致,切断连接
							break;
						}
						// Every VADDR is acked and updates the locator; only the first changes
						// state.
						remoteVaddr = vdr;
						sendPacket(new VADDRACKPacket());
						if (fst.compareAndSet(true, false)) {
							status.setState(2);
							onOnlineStateUpdate();
						}
						onLocatorUpdate();
						break;
					case KLALBPacket.BWINF:
						BWINFPacket bwi = (BWINFPacket) kpp;
						// The peer's down speed becomes the algorithm's current bandwidth.
						algorithm.setCurrentBandwidth(bwi.getDownSpeed());
						break;
					case KLALBPacket.PONG:
						PONGPacket png = (PONGPacket) kpp;
						// The 64-bit NTP times are widened to 128 bits using local time as
						// reference, then converted to nanoseconds.
						Long128 local = sysclk.getCurrentTimeNanos();
						Long128 local128 = NTPTimestamps.nanosToNtp128BitTimestamp(local);
						Long128 psnd = NTPTimestamps.ntp128BitToNanosTimestamp(NTPTimestamps.inferNtp64To128(png.getTimepingsnd(), local128));
						Long128 prcv = NTPTimestamps.ntp128BitToNanosTimestamp(NTPTimestamps.inferNtp64To128(png.getTimepingrcv(), local128));
						Long128 posnd = NTPTimestamps.ntp128BitToNanosTimestamp(NTPTimestamps.inferNtp64To128(png.getTimepongsnd(), local128));
						
						// Each one-way value includes the clock offset, but their sum cancels it:
						// remote 5 ms ahead and 10 ms each way gives 15 + 5 = 20 ms rtt.
						long DsndDelay = prcv.subtract(psnd).longValue();// 计算本地到远程的传输延迟时间
						long DrcvDelay = local.subtract(posnd).longValue();// 计算远程到本地的传输延迟时间
						rtt = (DsndDelay + DrcvDelay);// 计算往返延迟值
						if (rtt < rttMin) {
							rttMin = rtt;
						} else {
							// Higher samples pull the minimum up 1%: rttMin 10,000,000 and rtt
							// 20,000,000 give 10,100,000.
							rttMin = (rttMin * 99 + rtt) / 100;// 持续向下测量最小值，如果测量最小值没有下降，那么可能是延迟升高了
						}
						// A negative one-way value means the offset exceeds the delay: Dsnd −2 ms
						// and Drcv 22 ms give a 10 ms sample for both directions and pass
						// −24,000,000 ns to adjustClock with factor 0.1.
						if (DsndDelay < 0 || DrcvDelay < 0) {// 计算值为负，采用另一种方式计算
							long Dfallback = rtt / 2;// 计算Ddelay
							if (Dfallback >= 0) {
								delay = Dfallback;
								monitor.recordUploadDelay(Dfallback);
							}
							sysclk.adjustClock(Long128.valueOf(DsndDelay - DrcvDelay), 0.1);
						} else {
							// 将此延时加入下载延迟
							delay = DrcvDelay;
							monitor.recordUploadDelay(DsndDelay);
						}
						// The PONG's down speed also sets the algorithm's bandwidth.
						algorithm.setCurrentBandwidth(png.getDownSpeed());
						break;
					case KLALBPacket.VADDRREQ:
						/* 回复虚拟地址 */
						sendPacket(new VADDRPacket(klalbController.getSelf()));
						break;
					// The packet goes to the SRv6 router first, if there is one, before its TLVs
					// are read for delay.
					case KLALBPacket.IPV6OVERKLALB: {
						/* 交给SRv6路由处理，并从逐跳选项中计算最后一跳的延迟 */
						IPv6OverKLALBPacket ivk = (IPv6OverKLALBPacket) kpp;
						IPv6Packet iv6 = ivk.getIPv6Packet();
						if (getSrv6Router() != null) {
							getSrv6Router().onReceive(KLALBRemoteLink.this, iv6);
						}
						KLALBOAMHopByHopTLV ktlv = null;
						long btimes = 0;
						IPv6Packet.IPv6HopByHopHeader hop = iv6.getHopByHopHeader();
						if (hop != null) {
							List<Long> ptlv = new ArrayList<>();
							List<IPv6HopByHopTLV> tlvs = hop.getTlvs();
							// The OAM TLV gives the UUID and base timestamp; each passport TLV
							// adds its offset to the base, so the list holds absolute times.
							// Passports before any OAM TLV use a base of 0.
							for (IPv6HopByHopTLV tlv : tlvs) {
								if (tlv instanceof KLALBOAMHopByHopTLV) {
									ktlv = (KLALBOAMHopByHopTLV) tlv;
									val = ktlv.getUUID();
									btimes = ktlv.getTimestamp();
									ptlv.add(btimes);
									continue;
								}
								if (tlv instanceof KLALBPassportHopByHopTLV) {
									ptlv.add(btimes + ((KLALBPassportHopByHopTLV) tlv).getTimestampOffsetLong());
								}
							}
							if (ptlv.size() >= 2) {
								long delta = ptlv.get(ptlv.size() - 1) - ptlv.get(ptlv.size() - 2);
								// The delta is in 1/4294967296-second units: 4,294,967 gives about
								// 999,999 ns. Only positive results become the sample.
								long deltaxnanos = (long) (delta * 1_000_000_000.0 / 4294967296.0);
								if (deltaxnanos > 0) {
									delay = deltaxnanos;
								}
							}
						}
						break;
					}
					case KLALBPacket.ADDR:
						/* 第一次获取用户地址绑定 */
						peerAddress = ((ADDRPacket) kpp).getAddr();
						if (addressGroup == null) {
							byte[] ab = peerAddress.getAddress().toByteArray();
							ab[15] = 2;
							IPv6AddressGroup ardg2 = new IPv6AddressGroup(IPv6Address.valueOf(ab), peerAddress.getPrefixLength());
							if (ardg2 != null) {
								addressGroup = ardg2;
							}
						}
						onAddressUpdate();
						break;
					// No reply until a local group is known.
					case KLALBPacket.ADDRREQ:
						/* 回复地址 */
						if (addressGroup != null) {
							sendPacket(new ADDRPacket(addressGroup));
						}
						break;
					default:
						break;
					}
					// Every packet, whatever its type, is counted in the link and controller
					// monitors; a delay is recorded only if a case set one.
					long length = kpp.getTotalLength();
					UUID pid = val == null ? KLALBUtils.createGlobalUUID() : val;
					if (delay != TimestampMonitorValue.NO_DELAY)
						monitor.recordDownloadDelay(delay);
					monitor.recordDownloadPacket((int) length);
					if (klalbController != null) {
						klalbController.getLinkMonitor().recordDownloadPacket((int) length);
					}
				}
			} catch (StreamCorruptedException sce) {
				sce.printStackTrace();
				return;
			} catch (IOException | UnresolvedAddressException e) {
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				try {
					if (kplink != null) {
						kplink.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				tpk.unpark();
			}
		}

		public WatchDogTimer getWatchdog() {
			return watchdog;
		}

		public long getRTT() {
			return rtt;
		}
		
		public long getRTTMin() {
			return rttMin;
		}

	}

	/**
	 * The heartbeat parks here for 10 ms; sender and receiver unpark it when they end.
	 */
	private ThreadParker tpk = new ThreadParker();// 线程停靠板
	private StateManager stateManager;
	private MonitorUpdater monitorUpdater;
	private RemoteSender sender;
	private RemoteReceiver receiver;

	/**
	 * Runs across every attempt until close(), updating reliability and monitor about once per
	 * millisecond.
	 */
	private class MonitorUpdater implements Runnable {

		@Override
		public void run() {

			while (!closed) {
				status.updateReliability();
				monitor.update();
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 管理连接状态
	 * 
	 *
	 */
	private class StateManager implements Runnable {
		/**
		 * Set when run starts; if reconnectImmediately comes first, it passes null, which
		 * LockSupport.unpark ignores.
		 */
		private Thread currThread;

		@Override
		public void run() {
			currThread = Thread.currentThread();
			ReliabilityBackoffTimeClock coll = new ReliabilityBackoffTimeClock();
			do {
				try {
					// Reuse mode: once the given link is closed, nothing can redial it, so the
					// whole link closes.
					if (socketAddress == null) {
						/* 复用 */
						if (kplink.isClosed()) {
							close();
							return;
						}
						if (addressGroup == null) {
							// A random address with its first four and last two bytes overwritten
							// by fixed values, as a /112 group.
							byte[] addr = new byte[16];
							SecureRandom scr = new SecureRandom();
							scr.nextBytes(addr);
							addr[0] = 0x24;
							addr[1] = (byte) 0x86;
							addr[2] = 0;
							addr[3] = 2;
							addr[14] = 0;
							addr[15] = 1;
							IPv6Address i6a = IPv6Address.valueOf(addr);
							addressGroup = new IPv6AddressGroup(i6a, 112);
						}
					} else {
						/* 建立 */
						kplink = KLALBUtils.createKLALBPacketLink(bindAddress, socketAddress, true);
					}
					kplink.setSoTimeout(3000);// 设置TCP超时

					// Picked again each attempt, so a changed congestion setting applies on the
					// next attempt.
					algorithm = getCongestionAlgorithm();

					sender = new RemoteSender();// 创建发送器
					receiver = new RemoteReceiver();// 创建接收器

					// Built before the threads start; the algorithm resizes it through the
					// callback, and resent or closing packets go to the reroute consumer read at
					// this point.
					sendWindow = new SendPacketSlidingWindow<>(algorithm, 65535L, HEADER_CALIBRATE);
					sendWindow.setResendConsumer(rerouteConsumer);
					sendWindow.setClosingConsumer(rerouteConsumer);
					algorithm.setWindowControlConsumer((sendwindow) -> {
						sendWindow.setWindowSize(sendwindow);
					});

					Thread t = ThreadTool.makeVDaemonThreadIfSupport("远程发送线程", sender);
					t.start();
					// One receiver thread, running the shared RemoteReceiver.
					int nt = 1;
					Runtime.getRuntime().availableProcessors();
					for (int i = 0; i < nt; i++) {
						ThreadTool.makeVDaemonThreadIfSupport("远程接收线程", receiver).start();
					}
					// 进入心跳
					while (!kplink.isClosed()) {
						// Each pass applies nonzero Detnet limits and the flush interval from
						// configuration.
						if (klalbController != null && klalbController.getConfigItem() != null) {
							KLALBControllerConfigItem config = klalbController.getConfigItem();
							if (algorithm instanceof DetnetCongestionAlgorithm) {
								double burstLimit = config.getBurstLimit();
								if (burstLimit != 0) {
									((DetnetCongestionAlgorithm) algorithm).setBurstLimit(burstLimit);
								}
								double upperDelayBound = config.getDelayUpperBound();
								if (upperDelayBound != 0) {
									((DetnetCongestionAlgorithm) algorithm).setUpperDelayBound(upperDelayBound);
								}
								double lowerDelayBound = config.getDelayLowerBound();
								if (lowerDelayBound != 0) {
									((DetnetCongestionAlgorithm) algorithm).setLowerDelayBound(lowerDelayBound);
								}
							}
							sender.setFlushInterval(config.getLinkNagleDelayTime());
						}
						// 设置链路状态
						boolean b = sender.getWatchdog().isBarking() || receiver.getWatchdog().isBarking();
						// Up needs both watchdogs quiet and rtt under 1 s, so the state 2 set by a
						// first VADDR drops to 1 on the next pass if no PONG has arrived.
						boolean isup = !(b) && receiver.getRTT() < 1000000000L;// 1s延迟
						int oldstate = status.getState();
						int newstate = isup ? 2 : 1;
						status.setState(newstate);
						if(oldstate != newstate) onOnlineStateUpdate();
						tpk.parkNanos(10000000L);
					}
				} catch (StreamCorruptedException sce) {
					sce.printStackTrace();
				} catch (IOException | UnresolvedAddressException e) {
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					// Each ended attempt sets state 0, closes the link and the window, and reports
					// the change.
					status.setState(0);
					try {
						if (kplink != null) {
							kplink.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (sendWindow != null) {
						sendWindow.close();
					}
					onOnlineStateUpdate();
				}
				if (closed) {
					return;
				}
				// Cooling depends on reliability; reconnectImmediately unparks the thread to cut
				// it short.
				long coolingTime = coll.getCoolingTime(status.getReliability());
				LockSupport.parkNanos(coolingTime);

			} while (true);
		}

		/**
		 * Falls back to BBR with no controller or configuration, no algorithm name, or an unknown
		 * name.
		 */
		private CongestionAlgorithm getCongestionAlgorithm() {
			if (klalbController == null || klalbController.getConfigItem() == null) {
				return new BBRCongestionAlgorithm();
			}
			KLALBControllerConfigItem config = klalbController.getConfigItem();
			String cong = config.getCongestionAlgorithm();
			if (cong != null) {
				CongestionAlgorithm alg = CongestionAlgorithms.get(cong);
				if (alg == null) {
					alg = new BBRCongestionAlgorithm();
				}
				return alg;
			} else {
				return new BBRCongestionAlgorithm();
			}
		}

		/**
		 * 立即进行一次重连
		 */
		public void reconnectImmediately() {
			LockSupport.unpark(currThread);
		}

		public RemoteSender getSender() {
			return sender;
		}

		public RemoteReceiver getReceiver() {
			return receiver;
		}

	}

	/**
	 * Must run before sendPacket, which dereferences stateManager.
	 */
	protected void startIO() {
		this.stateManager = new StateManager();
		this.monitorUpdater = new MonitorUpdater();
		ThreadTool.makeVDaemonThread("线路性能采样线程", monitorUpdater).start();
		ThreadTool.makeVDaemonThread("远程线路状态线程", stateManager).start();
	}

	/**
	 * 发送PING包
	 * 
	 * @throws IOException
	 */
	public void ping() throws IOException {
		// The peer echoes this NTP 64-bit send time in its PONG, which the receiver uses for
		// delay.
		PINGPacket ping = new PINGPacket(sysclk.getCurrentTimeNTP64().longValue(), monitor.getOutSpeed(),
				monitor.getInSpeed());
		sendPacket(ping);
	}

	/**
	 * 从发包库中读包
	 * 
	 * @return
	 * @throws IOException
	 */
	private KLALBPacket readKLALBPacketFromKPL() throws IOException {
		KLALBPacket packet;
		packet = kplink.readKLALBPacket();
		debugShowPacket("RX", packet);
		return packet;
	}

	/**
	 * 写包至发包库
	 * 
	 * @param packet
	 * @throws IOException
	 */
	private void writeKLALBPacketToKPL(KLALBPacket packet) throws IOException {
		// TESTN packets are printed to standard error before being written.
		if (packet instanceof TESTNPacket) {
			System.err.println(packet);
		}
		kplink.writeKLALBPacket(packet);
		debugShowPacket("TX", packet);
	}

	private void debugShowPacket(String label, KLALBPacket packet) {
	}

	/**
	 * 关闭远程客户端连接
	 */
	public void close() {
		// closed is set first so no loop or retry continues; closing the link makes blocked reads
		// fail.
		closed = true;
		status.setState(0);
		try {
			if (kplink != null) {
				// 一般情况下最后不再发送任何数据了
				kplink.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断连接是否已经关闭
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * 发送数据包至远程
	 * 
	 * @param vaddrreqPacket
	 */
	public void sendPacket(KLALBPacket vaddrreqPacket) {
		sendPacket(vaddrreqPacket, null);
	}

	/**
	 * 发送数据包至远程
	 * 
	 * @param blk
	 */
	protected void sendPacket(KLALBPacket blk, UUID val) {
		// Does nothing before the first attempt creates a sender; upload statistics are counted
		// before the write, even if it fails.
		debugShowPacket("TX", blk);
		RemoteSender sender = stateManager.getSender();
		if (sender != null) {
			blk.markJoinqueuetime();
			long length = blk.getTotalLength();
			UUID pid = val == null ? KLALBUtils.createGlobalUUID() : val;
			monitor.recordUploadPacket((int) length);
			if (klalbController != null) {
				klalbController.getLinkMonitor().recordUploadPacket((int) length);
			}
			sender.sendDirect(blk);
		}
	}

	/**
	 * 立即触发重连的一些代码
	 */
	public void reconnectImmediately() {
		StateManager stateManagerx = stateManager;
		if (stateManagerx != null) {
			stateManagerx.reconnectImmediately();
		}
	}

	/**
	 * 模拟断开这个链路
	 */
	public void dislink() {
		// Only the packet link is closed and closed stays false, so dial mode retries after
		// cooling while reuse mode closes for good.
		if (kplink != null) {
			try {
				kplink.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public boolean isLoopBack() {
		return false;
	}

	BandwidthDistributer bandwidthDistributer = new BandwidthDistributer();
	/**
	 * Read when each window is created, so setting it later does not affect the current window.
	 */
	private Consumer<IPv6Packet> rerouteConsumer;

	@Override
	public List<Neighbor> getNeighborsInfo() {
		List<Neighbor> hs = new ArrayList<>(1);
		if (peerAddress != null) {
			// A neighbor appears only once the peer's ADDR has arrived.
			hs.add(new Neighbor(peerAddress, remoteVaddr, monitor, bandwidthDistributer));
		}
		return hs;
	}

	@Override
	public void sendPacket(IPv6Packet pack, IPv6Address inet6Address) throws IOException {
		// Only the first OAM TLV's UUID is used, and only tagged packets enter the window to await
		// a postcard ack. When not up, packets go to the reroute consumer, or are dropped if none
		// is set.
		if(getState() == 2) {
			IPv6Packet.IPv6HopByHopHeader hop = pack.getHopByHopHeader();
			UUID val = null;
			if (hop != null) {
				List<IPv6HopByHopTLV> l = hop.getTlvs();
				for (int i = 0; i < l.size(); i++) {
					IPv6HopByHopTLV tlv = l.get(i);
					if (tlv instanceof KLALBOAMHopByHopTLV) {
						KLALBOAMHopByHopTLV seqs = (KLALBOAMHopByHopTLV) tlv;
						val = seqs.getUUID();
						break;
					}
				}
				if (val != null) {
					sendWindow.put(val, pack);// 放入发送窗口
				}
			}
			sendIPv6PacketToLink(pack, val);
		} else if(rerouteConsumer != null) {
			rerouteConsumer.accept(pack);
		}
		
	}

	@Override
	public void setRerouteConsumer(Consumer<IPv6Packet> rerouteConsumer) {
		this.rerouteConsumer = rerouteConsumer;
	}
	
	
	private void sendIPv6PacketToLink(IPv6Packet pack, UUID val) {
		//发送数据
		IPv6OverKLALBPacket kipv6 = new IPv6OverKLALBPacket(pack);
		sendPacketToLink(kipv6, val);
	}

	private void sendPacketToLink(KLALBPacket packet, UUID val) {
		sendPacket(packet, val);
	}

	@Override
	public boolean isCongestion(IPv6Packet iPv6Packet, double scale) {
		// Reads the field once so the null check and the call use the same window.
		SendPacketSlidingWindow<UUID, IPv6Packet> sw = sendWindow;
		if (sw != null) {
			return sw.isCongestion(scale);
		} else
			return true;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isUp() {
		if(isClosed() || getState() != 2) {
			return false;
		}
		return true;
	}

	@Override
	public List<RouteItem> getRouteItems() {
		List<RouteItem> rlist = new ArrayList<>();
		IPv6AddressGroup adg = addressGroup;
		for (Neighbor addresses : getNeighborsInfo()) {
			// Each neighbor gets a /128 direct route with metric 0 and, if it has a locator, an
			// SRv6 route with metric 13. The getRTO method reference binds the algorithm at this
			// call, not later replacements.
			RouteItem ri = new RouteItem(new IPv6AddressGroup(addresses.getAddress().getAddress(), 128), addresses.getAddress().getAddress(), this, "Direct", 0, 128L, CostSupplierFactory.expectedDelaySupplier((DelayMonitorData) addresses.getMonitor(), status, algorithm::getRTO),"D", false);
			rlist.add(ri);
			if(addresses.getLocator() != null) {
				RouteItem ris = new RouteItem(addresses.getLocator(), addresses.getLocator().getAddress(), this, "KLALB SRv6", 13, 128L, CostSupplierFactory.expectedDelaySupplier((DelayMonitorData) addresses.getMonitor(), status, algorithm::getRTO),"D", false);
				rlist.add(ris);
			}
		}
		return rlist;
	}

	@Override
	public void setCongressCondition(Lock lock, Condition condition) {
		// Applies only to the current window; one rebuilt later does not receive it.
		if(sendWindow != null) {
			sendWindow.setCongressCondition(lock, condition);
		}
	}

	public void onPostcardReceive(PostcardEntry postcard) {
		// The delta is in 1/4294967296-second units; only positive values become upload delay
		// samples, but the ack is sent for every postcard.
		long deltaxnanos = (long) (postcard.getTimestampDeltaLong() * 1_000_000_000.0 / 4294967296.0);
		if(deltaxnanos > 0) {
			Long128 time = NTPTimestamps.ntp128BitToNanosTimestamp(NTPTimestamps.inferNtp64To128(postcard.getTimestampBase(), sysclk.getCurrentTimeNTP128()));
			monitor.recordUploadDelay(deltaxnanos);
		}
		sendWindow.ack(postcard.getPacketUUID(), false, deltaxnanos);
		
	}

	public int getState() {
		return status.getState();
	}

	public SendPacketSlidingWindow<UUID, IPv6Packet> getWindow() {
		return sendWindow;
	}

	public long getQueueUsed() {
		// 0 before the first attempt creates a sender.
		if(sender == null) return 0;
		return sender.getQueueUsed();
	}

}
