/*
 * Runs one node of a decentralized SRv6 overlay network. The constructors build an SRv6Router
 * around an IPv6 locator, mount the UDP, KLTP and NTP handlers and an optional TUN adapter, and
 * then start the timers. Remote links are KLALBRemoteLink objects kept in the router's link table:
 * addRemoteLines creates them per compatible local address, and addRemoteLine starts each one and
 * announces the self line table to it. Background tasks refresh the advertised addresses, re-bind
 * links when interfaces change, run multicast discovery, sync NTP peers, ask neighbours for more
 * lines and prune closed links. lineslock serializes link-table changes, and bdmLock guards the
 * per-destination bandwidth distributors.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.network.IPMulticastDiscovery;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.PortPair;
import org.zenrovel.cloud.network.SocketType;
import org.zenrovel.cloud.network.ThreadTool;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;
import org.zenrovel.cloud.network.ipv6.IPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.ipv6.IPv6TUNLoopbackNetworkLink;
import org.zenrovel.cloud.network.ipv6.Neighbor;
import org.zenrovel.cloud.network.kltp.KLTPPacket;
import org.zenrovel.cloud.network.kltp.KLTPProtocolRegister;
import org.zenrovel.cloud.network.monitor.HashMapTimestampMonitor;
import org.zenrovel.cloud.network.monitor.SpeedAndTrafficMonitorDataImpl;
import org.zenrovel.cloud.network.ntp.NTPContext;
import org.zenrovel.cloud.network.ntp.NTPv4Protocol;
import org.zenrovel.cloud.network.srv6.KLALBRoutingProtocol;
import org.zenrovel.cloud.network.srv6.KLALBRoutingProtocolAPIClient;
import org.zenrovel.cloud.network.srv6.KLALBRoutingProtocolAPIServer;
import org.zenrovel.cloud.network.srv6.SRv6Router;
import org.zenrovel.cloud.network.srv6.SRv6RouterListener;
import org.zenrovel.cloud.network.tcp.UDPPacket;
import org.zenrovel.cloud.network.tcp.UDPProtocolRegister;
import org.zenrovel.cloud.network.te.BandwidthDistributer;

/***
 * KLALB硬通信服务<br/>
 */
public class KLALBController {
	/**
	 * Random identifier for each controller, handed to every multicast discovery object that tsk1
	 * creates.
	 */
	private UUID nodeuuid = UUID.randomUUID();
	/**
	 * 系统标准时钟，用于控制部分支持的数据的时间戳<br/>
	 * 如原子HashMap,流量控制，时间同步和时间戳等<br/>
	 */
	private HighAccuracyClock clock = new HighAccuracyClock();

	/**
	 * 获取当前关联的高精度时钟
	 * 
	 * @return 返回当前关联的高精度时钟
	 */
	public HighAccuracyClock getClock() {
		return clock;
	}

	/** 可变的时钟窗口，决定多久的之前的接受数据包将会计入影响 **/
	private final long TIME_WINDOW = 5000000000L;
	/** 控制器的总连接线路上下行速率与流量监测器 **/
	private SpeedAndTrafficMonitorDataImpl linkMonitor = new SpeedAndTrafficMonitorDataImpl(
			new HashMapTimestampMonitor(HighAccuracyClock.SYSTEM_CLOCK, "up", 100, TIME_WINDOW),
			new HashMapTimestampMonitor(HighAccuracyClock.SYSTEM_CLOCK, "down", 100, TIME_WINDOW));
	/** 控制器的总数据包上下行速率与流量监测器 **/
	private SpeedAndTrafficMonitorDataImpl datatMonitor = new SpeedAndTrafficMonitorDataImpl(
			new HashMapTimestampMonitor(HighAccuracyClock.SYSTEM_CLOCK, "up", 100, TIME_WINDOW),
			new HashMapTimestampMonitor(HighAccuracyClock.SYSTEM_CLOCK, "down", 100, TIME_WINDOW));

	/**
	 * 获取KLALBController的总连接线路仓库的上下行速率与流量监测器
	 * 
	 * @return 返回KLALBController的总连接线路仓库的上下行速率与流量监测器
	 */
	public SpeedAndTrafficMonitorDataImpl getLinkMonitor() {
		return linkMonitor;
	}

	/**
	 * 获取KLALBController的总数据包上下行速率与流量监测器
	 * 
	 * @return 返回KLALBController的总数据包上下行速率与流量监测器
	 */
	public SpeedAndTrafficMonitorDataImpl getDatatMonitor() {
		return datatMonitor;
	}

	/** KLALBController的自身设置收寻标识表 **/
	private List<MultipurposeSocketAddress> selflineTable = new ArrayList<>();
	/** KLALBController 当前调试状态 **/
	private static final boolean debug = false;
	/** KLALBController 当前显示数据包状态 **/
	private static final boolean showpacket = false;
	/** KLALBController 的虚拟地址的地址前缀 **/
	private static final int PREFIX = 128;

	/**
	 * KLALBController 的每个链路之间收寻的端口号
	 */
	private static final int DISCOVERY_PORT = 4569;

	/** 针对 IPv4与IPv6 协议栈的UDP广播套接字对象 **/
	private static List<IPMulticastDiscovery> ipmd = new ArrayList<>();

	/** 设置不进行控制网络连接的网卡列表 **/
	private List<NetworkInterface> networkInterfaceExcept = new ArrayList<>();

	/**
	 * 获取设置不进行控制网络连接的网卡列表
	 * 
	 * @return 返回设置不进行控制网络连接的网卡列表
	 */
	public List<NetworkInterface> getNetworkInterfaceExcept() {
		return networkInterfaceExcept;
	}

	/** KLALB虚拟网络环境的DNS服务器列表 **/
	private List<InetAddress> dnsAddresses = new ArrayList<>();

	/**
	 * 获取KLALB虚拟网络环境的DNS服务器列表
	 * 
	 * @return 返回KLALB虚拟网络环境的DNS服务器列表
	 */
	public List<InetAddress> getDnsAddresses() {
		return dnsAddresses;
	}

	/** KLALBController的定时器管理服务 **/
	private ScheduledExecutorService scheduleTimer = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(),
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					// Threads come from ThreadTool.makeVDaemonThreadIfSupport, and the pool size
					// equals the number of processors available at construction.
					return ThreadTool.makeVDaemonThreadIfSupport("计时器线程", r);
				}
			});

	/**
	 * 获取KLALBController的定时器管理服务
	 * 
	 * @return 返回KLALBController的定时器管理服务
	 */
	public ScheduledExecutorService getScheduleTimer() {
		return scheduleTimer;
	}

	/** KLALBController的网卡检测定时器 **/
	private Timer twk = new Timer("网卡检测扫描计时器", true);

	/**
	 * 获取所有合法的KLALBController网卡接口地址
	 * 
	 * @return 返回所有合法的KLALBController网卡接口地址
	 * @throws SocketException 当获取网卡列表抛出时，则抛出该异常
	 */
	private List<InetAddress> getAllNetworkInterfaceAddress() throws SocketException {
		// Collects every address of every interface that is up, except the virtual SRv6 adapter
		// (matched by display-name prefix), interfaces in networkInterfaceExcept and the node's
		// own locator address. Loopback addresses are kept, so callers must filter them
		// themselves. The result is empty when no interface qualifies.
		List<InetAddress> addresses = new ArrayList<>();
		Enumeration<NetworkInterface> eu = NetworkInterface.getNetworkInterfaces();
		while (eu.hasMoreElements()) {
			NetworkInterface networkInterface = eu.nextElement();
			if (networkInterface.getDisplayName().startsWith("KLALB Decentralized SRv6 Network")
					|| this.networkInterfaceExcept.contains(networkInterface))
				continue;
			if (!networkInterface.isUp())
				continue;
			Enumeration<InetAddress> ei = networkInterface.getInetAddresses();
			while (ei.hasMoreElements()) {
				InetAddress inetAddress = ei.nextElement();
				if (checkIsSelfLocator(inetAddress))
					continue;
				addresses.add(inetAddress);
			}
		}
		return addresses;
	}

	/** KLALBController内置守护模块(1)的定时器任务 **/
	private TimerTask tsk1 = new TimerTask() {

		@Override
		public void run() {
			try {
				List<InetAddress> localaddress = getAllNetworkInterfaceAddress();
				for (InetAddress inetAddress : localaddress) {
					if (!inetAddress.isLoopbackAddress()) {
						for (MultipurposeSocketAddress tcpl : listens) {
							try {
								if (tcpl.getInetAddress().isAnyLocalAddress()
										|| tcpl.getInetAddress().equals(inetAddress)) {
									MultipurposeSocketAddress bind = new MultipurposeSocketAddress(tcpl.getType(),
											inetAddress.getHostAddress(), tcpl.getPort());
									synchronized (selflineTable) {
										if (!selflineTable.contains(bind)) {
											selflineTable.add(bind);
										}
									}
								}
							} catch (UnknownHostException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Step two, under the write lock: gather the distinct targets of the current
				// remote links and call addRemoteLines for each, so local addresses that newly
				// appeared get their own bound links; pairs that already exist are skipped there.
				// The lock is reentrant, so the nested acquisitions in addRemoteLines and
				// addRemoteLine do not deadlock.
				lineslock.writeLock().lock();
				try {
					Set<MultipurposeSocketAddress> st = new HashSet<>();
					for (IPv6NetworkLink link : srv6Router.getLinkTabel()) {
						if (link instanceof KLALBRemoteLink) {
							KLALBRemoteLink klalbRemoteLine = (KLALBRemoteLink) link;
							if (klalbRemoteLine.getSocketAddress() != null)
								st.add(klalbRemoteLine.getSocketAddress());
						}
					}
					for (MultipurposeSocketAddress target : st) {
						addRemoteLines(target);
					}
					// Step three: a link whose bind address is no longer among the current local
					// addresses is closed and removed. A link without a bind address is closed
					// once it has a remote virtual address. Closed links still in the table are
					// dropped by the 100 ms cleanup task.
					for (IPv6NetworkLink link : srv6Router.getLinkTabel()) {
						if (link instanceof KLALBRemoteLink) {
							KLALBRemoteLink reml = (KLALBRemoteLink) link;
							if (reml.getSocketAddress() != null) {
								if (reml.getBindAddress() != null || reml.getRemoteVaddr() != null) {
									try {
										MultipurposeSocketAddress iadr = reml.getBindAddress();
										if (iadr != null) {
											if (!localaddress.contains(iadr.getInetAddress())) {
												reml.close();
												srv6Router.getLinkTabel().remove(reml);
											}
										} else
											reml.close();
									} catch (UnknownHostException e) {
										// A bind address that cannot be resolved is treated like
										// one that vanished.
										reml.close();
										srv6Router.getLinkTabel().remove(reml);
										e.printStackTrace();
									}
								}
							}
						}
					}
				} finally {
					lineslock.writeLock().unlock();
				}

				// Discovery objects are refreshed last, after the links reflect the current
				// interfaces. A SocketException from interface enumeration ends this run silently,
				// and the next run tries again.
				this.updateBroadcastNetworkInterface();
			} catch (SocketException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 根据当前的网卡情况，更新广播对象<br/>
		 * 移除已经失效的，创建新增的广播对象
		 * 
		 * @throws SocketException 当网卡检测错误时，将会抛出该异常
		 */
		private void updateBroadcastNetworkInterface() throws SocketException {
			// Pass one drops discovery objects that are closed or whose interface went down; it
			// drops all of them when the config denies line-table broadcast. Removal goes through
			// the iterator, so the list is not changed under a for-each. ipmd is static, so every
			// controller in the JVM shares it.
			for (Iterator<IPMulticastDiscovery> iterator = ipmd.iterator(); iterator.hasNext();) {
				IPMulticastDiscovery ipMulticastDiscovery = iterator.next();
				if (ipMulticastDiscovery.isClosed() || !ipMulticastDiscovery.getNinterface().isUp()
						|| configItem != null && configItem.isDenyLineTableBroadcast()) {
					iterator.remove();
					try {
						ipMulticastDiscovery.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// While broadcast is denied nothing new is created, so the list stays empty.
			if (configItem != null && configItem.isDenyLineTableBroadcast())
				return;

			Enumeration<NetworkInterface> eu2 = NetworkInterface.getNetworkInterfaces();
			while (eu2.hasMoreElements()) {
				NetworkInterface networkInterface = eu2.nextElement();
				if (networkInterface.getDisplayName().startsWith("KLALB Decentralized SRv6 Network")
						|| networkInterfaceExcept.contains(networkInterface))
					continue;
				if (!networkInterface.isUp())
					continue;
				Enumeration<InetAddress> ei = networkInterface.getInetAddresses();
				while (ei.hasMoreElements()) {
					InetAddress bidr = ei.nextElement();
					if (checkIsSelfLocator(bidr))
						continue;
					// Pass two starts one discovery object for each eligible interface address
					// that has none yet, matched on both the interface and the bound address.
					// Eligibility uses the same filters as getAllNetworkInterfaceAddress.
					boolean b = false;
					for (IPMulticastDiscovery ipMulticastDiscovery : ipmd) {
						if (networkInterface.equals(ipMulticastDiscovery.getNinterface())
								&& bidr.equals(ipMulticastDiscovery.getBind().getAddress())) {
							b = true;
							break;
						}
					}
					if (b) {
						continue;
					} else {
						try {
							if (bidr instanceof Inet6Address) {
								// IPv6 addresses use the group from the system property
								// klalb.discovery.group6 and IPv4 addresses the one from
								// klalb.discovery.group4, both on DISCOVERY_PORT. Each object gets
								// the shared selflineTable, nodeuuid and 10 * 1000 as its last
								// argument.
								IPMulticastDiscovery ipd = new IPMulticastDiscovery(
										new InetSocketAddress(bidr, DISCOVERY_PORT),
										new InetSocketAddress(InetAddress.getByName(System.getProperty("klalb.discovery.group6", "ff02::2486")), DISCOVERY_PORT),
										networkInterface, selflineTable, nodeuuid, 10 * 1000);
								// Each address reported by discovery becomes remote lines unless
								// checkIsSelf calls it local, wildcard or loopback, which keeps
								// the node from linking to itself. Resolution failures are
								// ignored.
								ipd.setCon(mpa -> {
									try {
										if (!checkIsSelf(mpa))
											addRemoteLines(mpa);
									} catch (UnknownHostException e) {
									}
								});
								ipd.start();
								// The object is recorded in ipmd only after start returns. When
								// binding fails with a BindException nothing is recorded, so the
								// next tsk1 run tries that address again.
								ipmd.add(ipd);
							} else if (bidr instanceof Inet4Address) {
								IPMulticastDiscovery ipd = new IPMulticastDiscovery(
										new InetSocketAddress(bidr, DISCOVERY_PORT),
										new InetSocketAddress(InetAddress.getByName(System.getProperty("klalb.discovery.group4", "224.0.0.86")), DISCOVERY_PORT),
										networkInterface, selflineTable, nodeuuid, 10 * 1000);
								ipd.setCon(mpa -> {
									try {
										if (!checkIsSelf(mpa))
											addRemoteLines(mpa);
									} catch (UnknownHostException e) {
									}
								});
								ipd.start();
								ipmd.add(ipd);
							}
						} catch (BindException e) {
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	private boolean checkIsSelf(MultipurposeSocketAddress inetAddress) throws UnknownHostException {
		if (!(inetAddress.getInetAddress().isAnyLocalAddress() || inetAddress.getInetAddress().isLoopbackAddress())) {
			if (!selflineTable.contains(inetAddress))
				return false;
			else
				return true;
		} else {
			return true;
		}
	}

	/**
	 * True when the address equals the router locator converted to an Inet6Address. It keeps the
	 * node's own virtual address out of interface scans and discovery, and it requires srv6Router
	 * to be set.
	 */
	private boolean checkIsSelfLocator(InetAddress inetAddress) {
		return this.srv6Router.getLocator().getAddress().toInet6Address().equals(inetAddress);
	}

	/** KLALBController内置守护模块(2)的定时器任务 **/
	private TimerTask tsk2 = new TimerTask() {

		@Override
		public void run() {
			// Makes nvc2's peers mirror ntptable. Every listed server is added with 3 as the
			// second NTPPeer argument, then any peer whose address is not in the table is removed,
			// so servers deleted through getNTPTable() drop out on the next 5000 ms run. When nvc2
			// is null nothing happens.
			List<MultipurposeSocketAddress> nt = ntptable;
			if (nvc2 != null) {
				Set<NTPv4Protocol.NTPPeer> sp = nvc2.getPeers();
				for (MultipurposeSocketAddress server : nt) {
					sp.add(new NTPv4Protocol.NTPPeer(server, 3));
				}
				sp.removeIf(p -> {
					for (MultipurposeSocketAddress server : nt) {
						if (server.equals(p.getAddress())) {
							return false;
						}
					}
					return true;
				});
			}
		}
	};

	/** KLALBController内置守护模块(3)的定时器任务 **/
	private TimerTask tsk3 = new TimerTask() {
		@Override
		public void run() {
			// For each locator the router knows, asks that neighbour's API, at its locator on port
			// 1001, to open lines. The returned addresses are added on a new daemon thread, so the
			// callback does not wait for lineslock and interface enumeration. Nothing happens
			// before the router exists or while routingProtocol is null.
			if (srv6Router == null)
				return;
			if (routingProtocol != null) {
				Set<IPv6AddressGroup> nb = srv6Router.getLocators();
				for (Iterator<IPv6AddressGroup> iterator = nb.iterator(); iterator.hasNext();) {
					IPv6AddressGroup neighbor = iterator.next();
					try {
						InetSocketAddress iaddr = new InetSocketAddress(neighbor.getAddress().toInet6Address(), 1001);
						apiClient.requestOpenLines(iaddr, v -> {
							ThreadTool.makeVDaemonThreadIfSupport("线路添加任务", () -> {
								for (MultipurposeSocketAddress msa : v)
									addRemoteLines(msa);
							}).start();
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/** KLALBController 的KLALB协议流式套接字的套接字工厂类实现 **/
	private SocketType streamSocketType = new KLALBStreamSocketType();

	/**
	 * KLALBController 的KLALB协议流式套接字的套接字工厂类实现
	 */
	public class KLALBStreamSocketType extends SocketType {
		public KLALBStreamSocketType() {
			// Each of the four factories receives this controller instance.
			super(new KLALBVirtualSocketFactory(KLALBController.this),
					new KLALBVirtualServerSocketFactory(KLALBController.this),
					new KLALBVirtualSocketChannelFactory(KLALBController.this),
					new KLALBVirtualServerSocketChannelFactory(KLALBController.this));
		}
	}

	/**
	 * 获取KLALBController 的KLALB协议流式套接字的套接字工厂类实现
	 * 
	 * @return 返回KLALBController 的KLALB协议流式套接字的套接字工厂类实现
	 */
	public SocketType getStreamSocketType() {
		return streamSocketType;
	}

	/** KLALBController 的KLALB协议报文式套接字的套接字工厂类实现 **/
	private SocketType datagramSocketType = new KLALBDatagramSocketType();

	/**
	 * KLALBController 的KLALB协议报文式套接字的套接字工厂类实现
	 */
	public class KLALBDatagramSocketType extends SocketType {
		public KLALBDatagramSocketType() {
			super(new KLALBVirtualDatagramSocketFactory(KLALBController.this),
					new KLALBVirtualDatagramServerSocketFactory(KLALBController.this));
		}
	}

	/**
	 * 获取KLALBController 的KLALB协议报文式套接字的套接字工厂类实现
	 * 
	 * @return 返回KLALBController 的KLALB协议报文式套接字的套接字工厂类实现
	 */
	public SocketType getDatagramSocketType() {
		return datagramSocketType;
	}

	/**
	 * 获取KLALBController的自身设置收寻标识表
	 * 
	 * @return 返回KLALBController的自身设置收寻标识表
	 */
	public List<MultipurposeSocketAddress> getSelflineTable() {
		// Returns the live list, not a copy. Entries added here, as the config constructor does,
		// change what addRemoteLine sends and what discovery objects are given.
		return selflineTable;
	}

	/**
	 * 获取KLALBController 的硬件标识IP地址网关
	 * 
	 * @return 返回KLALBController 的硬件标识IP地址网关
	 */
	public IPv6AddressGroup getSelf() {
		// Needs srv6Router, which loadSRv6ProtocolStack sets.
		return this.srv6Router.getLocator();
	}

	/** KLALBController 的本地路由表的共享读写锁 **/
	private ReadWriteLock lineslock = new ReentrantReadWriteLock();

	/** NTPv4协议处理器 **/
	private NTPv4Protocol nvc2;

	/**
	 * Both are built in loadController from routingProtocol. tsk3 uses apiClient to request lines
	 * from neighbours.
	 */
	private KLALBRoutingProtocolAPIServer apiServer;
	private KLALBRoutingProtocolAPIClient apiClient;

	/**
	 * 获取KLALBController当前路由器的本地路由表
	 * 
	 * @return 返回KLALBController当前路由器的本地路由表
	 */
	public List<IPv6NetworkLink> getLines() {
		return this.srv6Router.getLinkTabel();
	}

	/**
	 * Asks every remote link to reconnect at once and leaves other link types alone; this runs
	 * without lineslock.
	 */
	public void reconnectImmediately() {
		for (Iterator<IPv6NetworkLink> iterator = this.srv6Router.getLinkTabel().iterator(); iterator.hasNext();) {
			IPv6NetworkLink val = iterator.next();
			if (val instanceof KLALBRemoteLink) {
				KLALBRemoteLink klalbRemoteLine = (KLALBRemoteLink) val;
				klalbRemoteLine.reconnectImmediately();
			}
		}
	}

	/**
	 * Overload that adds lines for each target in turn; the links it creates are not returned.
	 */
	public void addRemoteLines(List<MultipurposeSocketAddress> select) {
		for (MultipurposeSocketAddress target : select)
			addRemoteLines(target);
	}

	/**
	 * 添加远程连接线路
	 * 
	 * @param target 添加的远程地址连接
	 */

	public List<KLALBRemoteLink> addRemoteLines(MultipurposeSocketAddress target) {
		// Creates links to target from every compatible local address. Each interface address
		// becomes a bind address with port 0, and addresses of the other IP family, or on the
		// other side of the loopback split, are skipped. A new target/bind pair gets
		// getLinkConnectionsCount links, at least 1, and 1 without a config; for example, count 3
		// with two usable IPv4 addresses gives six links. Returns only the links made in this
		// call, which is empty when every pair already exists.
		this.lineslock.writeLock().lock();
		try {
			List<KLALBRemoteLink> added = new ArrayList<>();
			try {
				Enumeration<NetworkInterface> eu = NetworkInterface.getNetworkInterfaces();
				while (eu.hasMoreElements()) {
					// Unlike getAllNetworkInterfaceAddress, this loop skips no interface by
					// display name or by networkInterfaceExcept.
					NetworkInterface networkInterface = eu.nextElement();
					if (!networkInterface.isUp())
						continue;
					Enumeration<InetAddress> ei = networkInterface.getInetAddresses();
					while (ei.hasMoreElements()) {
						InetAddress inetAddress = ei.nextElement();
						try {
							MultipurposeSocketAddress bind = new MultipurposeSocketAddress(inetAddress.getHostAddress(),
									0);
							try {
								if ((target.getInetAddress().isLoopbackAddress()
										&& !bind.getInetAddress().isLoopbackAddress())
										|| (!target.getInetAddress().isLoopbackAddress()
												&& bind.getInetAddress().isLoopbackAddress()))
									continue;
								if (target.getInetAddress() instanceof Inet4Address
										&& bind.getInetAddress() instanceof Inet6Address)
									continue;
								if (target.getInetAddress() instanceof Inet6Address
										&& bind.getInetAddress() instanceof Inet4Address)
									continue;
							} catch (UnknownHostException e) {
								// An UnknownHostException whose message mentions a missing scope
								// id is rethrown to the outer catch, which skips this address. Any
								// other UnknownHostException falls through to the duplicate check.
								if (e.getMessage().trim().toLowerCase().contains("no scope_id found"))
									throw e;
							}
							if (!this.checkContainsTargetAndBind(target, bind)) {
								int count = 1;
								if (this.configItem != null) {
									count = this.configItem.getLinkConnectionsCount();
								}
								if (count <= 0) {
									count = 1;
								}
								for (int i = 0; i < count; i++) {
									KLALBRemoteLink line = new KLALBRemoteLink(this, target, bind);
									this.addRemoteLine(line);
									added.add(line);
								}
							}
						} catch (UnknownHostException e) {
						}
					}
				}
			} catch (SocketException e) {
				// When interfaces cannot be enumerated, one unbound link is created instead,
				// unless some link already targets this address. Links added before the failure
				// stay in the returned list.
				if (!this.checkContainsTarget(target)) {
					KLALBRemoteLink line = new KLALBRemoteLink(this, target);
					this.addRemoteLine(line);
					added.add(line);
				}
			}
			return added;
		} finally {
			this.lineslock.writeLock().unlock();
		}
	}

	/**
	 * Closes every remote link whose target equals mpsa and returns them, or an empty list when
	 * none match. They stay in the table until the 100 ms cleanup task removes closed links.
	 */
	public List<KLALBRemoteLink> removeRemoteLines(MultipurposeSocketAddress mpsa) {
		List<KLALBRemoteLink> rmved = new ArrayList<>();
		for (Iterator<IPv6NetworkLink> iterator = this.srv6Router.getLinkTabel().iterator(); iterator.hasNext();) {
			IPv6NetworkLink link = iterator.next();
			if (link instanceof KLALBRemoteLink) {
				KLALBRemoteLink klalbRemoteLine = (KLALBRemoteLink) link;
				if (mpsa.equals(klalbRemoteLine.getSocketAddress())) {
					klalbRemoteLine.close();
					rmved.add(klalbRemoteLine);
				}
			}
		}
		return rmved;
	}

	public Inet6Address getRemoteVaddrBySocketAddress(MultipurposeSocketAddress target)
			throws SocketTimeoutException {
		// Reuses the first unbound link to target, or creates and starts one through
		// addRemoteLine, and waits up to 20000 for its remote virtual address either way. Links
		// with a bind address are never chosen here. The result is that address converted to an
		// Inet6Address.
		KLALBRemoteLink kr = null;
		for (Iterator<IPv6NetworkLink> iterator = this.srv6Router.getLinkTabel().iterator(); iterator.hasNext();) {
			IPv6NetworkLink link = iterator.next();
			if (link instanceof KLALBRemoteLink) {
				KLALBRemoteLink klalbRemoteLine = (KLALBRemoteLink) link;
				if (target.equals(klalbRemoteLine.getSocketAddress())
						&& klalbRemoteLine.getBindAddress() == null) {
					kr = klalbRemoteLine;
					break;
				}
			}
		}
		if (kr == null) {
			kr = new KLALBRemoteLink(this, target);
			this.addRemoteLine(kr);
			kr.waitForRemoteVaddrAvaliable(20000);
		} else {
			kr.reconnectImmediately();
			kr.waitForRemoteVaddrAvaliable(20000);
		}
		return kr.getRemoteVaddr().getAddress().toInet6Address();
	}

	/**
	 * Linear scan that is true when some remote link has both an equal bind and an equal target by
	 * equals2. A link's null bind address is passed to equals2 as is.
	 */
	private boolean checkContainsTargetAndBind(MultipurposeSocketAddress target, MultipurposeSocketAddress bind) {
		boolean b = false;
		for (Iterator<IPv6NetworkLink> iterator = this.srv6Router.getLinkTabel().iterator(); iterator.hasNext();) {
			IPv6NetworkLink link = iterator.next();
			if (link instanceof KLALBRemoteLink) {
				KLALBRemoteLink klalbRemoteLine = (KLALBRemoteLink) link;
				if (bind.equals2(klalbRemoteLine.getBindAddress())
						&& target.equals2(klalbRemoteLine.getSocketAddress())) {
					b = true;
					break;
				}
			}
		}
		return b;
	}

	/**
	 * True when any remote link's target equals target, whatever its bind address; only the
	 * unbound fallback in addRemoteLines uses this.
	 */
	private boolean checkContainsTarget(MultipurposeSocketAddress target) {
		boolean b = false;
		for (Iterator<IPv6NetworkLink> iterator = this.srv6Router.getLinkTabel().iterator(); iterator.hasNext();) {
			IPv6NetworkLink link = iterator.next();
			if (link instanceof KLALBRemoteLink) {
				KLALBRemoteLink klalbRemoteLine = (KLALBRemoteLink) link;
				if (target.equals(klalbRemoteLine.getSocketAddress())) {
					b = true;
					break;
				}
			}
		}
		return b;
	}

	/**
	 * IO is started, and an ADDLINES packet carrying the self line table is sent when that table
	 * is non-empty, before the link is appended to the router's table. The router therefore only
	 * sees links that are already running. The write lock keeps concurrent additions and tsk1's
	 * rebinding from interleaving.
	 */
	public void addRemoteLine(KLALBRemoteLink krs) {
		this.lineslock.writeLock().lock();
		try {
			krs.startIO();
			String selflineTable = generateSelfLineTable();
			if (selflineTable != null && !selflineTable.equals("")) {
				krs.sendPacket(new ADDLINESPacket(selflineTable));
			}
			this.srv6Router.getLinkTabel().add(krs);
		} finally {
			this.lineslock.writeLock().unlock();
		}
	}

	private String generateSelfLineTable() {
		// Writes one toString per entry, each followed by '\n'; two entries give "a\nb\n". An
		// empty table gives "", and then addRemoteLine sends nothing.
		StringBuilder sbd = new StringBuilder();
		for (Iterator<MultipurposeSocketAddress> iterator = this.selflineTable.iterator(); iterator.hasNext();) {
			MultipurposeSocketAddress klalbRemoteLine = iterator.next();
			sbd.append(klalbRemoteLine.toString());
			sbd.append('\n');
		}
		return sbd.toString();
	}

	/** KLALBController的本身UDP套接字协议注册器 **/
	private UDPProtocolRegister udpr;
	/** KLALBController的本身KLTP套接字协议注册器 **/
	private KLTPProtocolRegister kltpr;

	/**
	 * 获取KLALBController的本身UDP套接字协议注册器
	 * 
	 * @return 返回KLALBController的本身UDP套接字协议注册器
	 */
	public UDPProtocolRegister getUDPregister() {
		return udpr;
	}

	/**
	 * 获取KLALBController的本身KLTP套接字协议注册器
	 * 
	 * @return 返回KLALBController的本身KLTP套接字协议注册器
	 */
	public KLTPProtocolRegister getKLTPregister() {
		return kltpr;
	}

	/** KLALBController 绑定的数据tcp/udp协议栈粘附器 **/
	private PortBinder rawPortBinder;

	/**
	 * 获取生成的KLALBController 绑定的数据tcp/udp协议栈粘附器
	 * 
	 * @return 返回KLALBController 绑定的数据tcp/udp协议栈粘附器
	 */
	protected PortBinder getRawPortBinder() {
		return rawPortBinder;
	}

	/**
	 * Owns the link table and the locator, and most methods here dereference it;
	 * loadSRv6ProtocolStack creates it before any timer task can use it.
	 */
	private SRv6Router srv6Router;

	/**
	 * 加载虚拟IPV6网络设备对象的栈协议<br/>
	 * 加载UDP协议栈<br/>
	 * 加载NTP协议模块<br/>
	 * 加载KLALB协议模块<br/>
	 * 设定默认套接字工厂：流、数据套接字<br/>
	 * 
	 * @param selfx 绑定的硬件标识补码地址
	 * @param enableVirtualAdapter 是否启用虚拟网卡模块
	 */
	private void loadSRv6ProtocolStack(IPv6AddressGroup selfx, boolean enableVirtualAdapter) {
		// The router is created first, because getSelf, the PortBinder and every later
		// registration read it.
		this.srv6Router = new SRv6Router(selfx, clock);
		srv6Router.runKLALBRouteProtocol();
		this.routingProtocol = this.srv6Router.getKlalbRouteProtol();
		this.routingProtocol.addReceiver((addr, packet) -> {
		});
		
		this.rawPortBinder = new PortBinder<>(getSelf().getAddress());

		System.out.println("  Loaded: SRv6 Stack");

		// Without a config the adapter name is KLALB_SRv6. A config that returns a null TUN name
		// disables the adapter even when enableVirtualAdapter is true.
		String name = configItem != null ? configItem.getTUNName() : "KLALB_SRv6";
		if (enableVirtualAdapter && name != null) {
			// The TUN link is mounted on its own thread, so a slow or failing mount does not stop
			// construction; a failure is only printed, with the administrator-rights hint. Its
			// group uses the locator address with prefix 32, together with 16 * 1024 and the DNS
			// list.
			Thread t = new Thread(() -> {
				try {
					IPv6TUNLoopbackNetworkLink tunlink = new IPv6TUNLoopbackNetworkLink(name,
							new IPv6AddressGroup(srv6Router.getLocator().getAddress(), 32), 16 * 1024, dnsAddresses);
					tunlink.setMonitor(datatMonitor);
					srv6Router.getinLoopback().setFallbackLink(tunlink);
					System.out.println("  Mounted: Tun Adapter");
				} catch (Exception e1) {
					System.err.println("挂载虚拟网卡失败，可能是无管理员权限？请尝试使用管理员权限运行软件");
					e1.printStackTrace();
				}
			});
			t.start();
		} else {
			System.out.println("    Tun Adapter Disbaled");
		}

		// Handlers are installed by writing into the loopback's protocol-number array at the index
		// given by each packet class constant.
		this.udpr = new UDPProtocolRegister(KLALBController.this);
		// 17: UDP协议号
		this.srv6Router.getinLoopback().getProtocolNumberRegister()[UDPPacket.UDP_PROTOCOL_NUMBER] = this.udpr;
		System.out.println("  Loaded: UDP Protocol");

		this.kltpr = new KLTPProtocolRegister(KLALBController.this);
		// 253: KLTP使用的协议号
		this.srv6Router.getinLoopback().getProtocolNumberRegister()[KLTPPacket.KLTP_PROTOCOL_NUMBER] = this.kltpr;
		System.out.println("  Loaded: KLTP Protocol");

		// A fresh KLALB_<uuid> name registers this controller's socket types as
		// KLALB_<uuid>_Stream and KLALB_<uuid>_Datagram. Addresses written as
		// {name_Datagram}host:port can then name those types.
		String iproxyname = new StringBuilder("KLALB_").append(UUID.randomUUID()).toString();
		registerToProxyTypeAs(iproxyname);
		System.out.println("  Loaded: KLALB Protocol");

		NTPContext context = new NTPContext(clock);
		context.syncToSystem();
		try {
			// The first NTP instance listens on port 123 through that virtual datagram type. The
			// listener below rebuilds its peer set on every link change to the current neighbours'
			// locators on port 123, with 1 as the second NTPPeer argument.
			NTPv4Protocol nvc = new NTPv4Protocol(context,
					new MultipurposeSocketAddress(new StringBuilder("{").append(iproxyname).append("_").append("Datagram}")
							.append("0.0.0.0").append(":").append(123)
							.toString()));
			this.srv6Router.addSRv6RouterListener(new SRv6RouterListener() {
				@Override
				public void onLinkChanged(SRv6Router router, IPv6NetworkLink link) {
					List<Neighbor> nb = router.getNeighbors();
					Set<NTPv4Protocol.NTPPeer> sp = nvc.getPeers();
					for (Neighbor neighbor : nb) {
						if (neighbor.getLocator() != null) {
							sp.add(new NTPv4Protocol.NTPPeer(
									new MultipurposeSocketAddress(
											new StringBuilder(iproxyname).append("_").append("Datagram").toString(),
											neighbor.getLocator().getAddress().toString(), 123),
									1));
						}
					}
					// A peer is kept only if its address matches some neighbour's locator;
					// neighbours without a locator match nothing.
					sp.removeIf(p -> {
						for (Neighbor neighbor : nb) {
							try {
								if (neighbor.getLocator() != null)
									if (neighbor.getLocator().getAddress().toInet6Address()
											.equals(p.getAddress().getInetAddress()))
										return false;
							} catch (UnknownHostException e) {
								e.printStackTrace();
							}
						}
						return true;
					});
				}
			});

			// The second NTP instance uses ordinary UDP on port 0, and tsk2 fills its peers from
			// ntptable. If either constructor throws, nvc2 stays null and tsk2 does nothing.
			this.nvc2 = new NTPv4Protocol(context, new MultipurposeSocketAddress("{UDP}0.0.0.0:0"));
			System.out.println("  Loaded: NTP Module");
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Needs routingProtocol from loadSRv6ProtocolStack. The three tasks share twk's single thread,
	 * so they run one after another and never overlap; each first runs 5000 ms after this call and
	 * then repeats with a 5000 ms period.
	 */
	private void loadController() {
		this.apiServer = new KLALBRoutingProtocolAPIServer(this.routingProtocol, this);
		this.apiClient = new KLALBRoutingProtocolAPIClient(this.routingProtocol);

		twk.schedule(tsk1, 5000, 5000);
		twk.schedule(tsk2, 5000, 5000);
		twk.schedule(tsk3, 5000, 5000);
	}

	/**
	 * 随机生成硬件标识IPv6地址并创建KLALBController对象，启用虚拟网卡
	 */
	public KLALBController() {
		this(true, null);
	}

	/**
	 * 指定虚拟硬件IPv6地址创建KLALBController对象，启用虚拟网卡
	 * 
	 * @param self 指定的硬件IPv6地址
	 */
	public KLALBController(Inet6Address self) {
		this(self, true, null);
	}
	

	/**
	 * The initializer block below schedules on this daemon timer during construction, before
	 * srv6Router exists, hence its null checks. Both tasks share one thread, so cleanup every 100
	 * ms and sorting every 10 ms never run at the same time.
	 */
	private Timer trtr = new Timer("路由表刷新计时器", true);

	{
		/*** 定时清理已关闭的线路，并刷新与排序路由表 ***/
		trtr.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (srv6Router != null) {
					// Closed remote links are dropped here and the routes are recomputed, so
					// closing a link is enough to retire it from the table.
					srv6Router.getLinkTabel().removeIf(v -> {
						if (v instanceof KLALBRemoteLink && ((KLALBRemoteLink) v).isClosed()) {
							return true;
						}
						return false;
					});
					srv6Router.updateRouteTabel();
				}
			}
		}, 100, 100);
		trtr.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (srv6Router != null) {
					srv6Router.sortRouteTabel();
				}
			}
		}, 10, 10);
	}

	/**
	 * 指定虚拟硬件IPv6地址创建KLALBController对象<br/>
	 * 使用dnsaddr作为DNS服务器地址列表
	 * 
	 * @param self               指定的硬件IPv6地址
	 * @param enableVirtualAdapter 是否启用虚拟网卡
	 * @param dnsaddr            默认的DNS服务器列表
	 */
	public KLALBController(Inet6Address self, boolean enableVirtualAdapter, List<InetAddress> dnsaddr) {
		// The maps, locks and lists are created before initKLALB starts the timers that read them.
		// listens and ntptable are copy-on-write, so timer threads can iterate them while callers
		// change them.
		this.bandwidthDistrmap = new ConcurrentHashMap<>();
		this.bdmLock = new ReentrantLock();

		this.listens = new CopyOnWriteArrayList<>();
		this.ntptable = new CopyOnWriteArrayList<>();

		// Stored as given, possibly null, and later handed to the TUN adapter.
		this.dnsAddresses = dnsaddr;

		// The given address becomes the locator, with prefix length 128.
		IPv6AddressGroup selfg = new IPv6AddressGroup(IPv6Address.valueOf(self), PREFIX); // 硬件标志
		initKLALB(enableVirtualAdapter, selfg);// 加载功能载具
	}

	/**
	 * Starts a daemon sampler that updates both monitors about every millisecond and never leaves
	 * its loop. It then builds the stack and finally the controller, in that order because
	 * loadController needs the routing protocol the stack creates.
	 */
	protected void initKLALB(boolean enableVirtualAdapter, IPv6AddressGroup selfg) {
		//此线程用于动态自动更新KLALB网络监测器的数据
		ThreadTool.makeVDaemonThread("线路性能采样线程", () -> {
			while (true) {
				this.linkMonitor.update();
				this.datatMonitor.update();
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		loadSRv6ProtocolStack(selfg, enableVirtualAdapter);// 加载本地地址
		loadController();// 加载控制器
	}

	/**
	 * 随机生成硬件标识IPv6地址并创建KLALBController对象<br/>
	 * 使用dnsaddr作为DNS服务器地址列表<br/>
	 * 
	 * @param enableVirtualAdapter 是否启用虚拟网卡
	 * @param dnsaddr            默认的DNS服务器列表
	 * 
	 */
	public KLALBController(boolean enableVirtualAdapter, List<InetAddress> dnsaddr) {

		this.bandwidthDistrmap = new ConcurrentHashMap<>();
		this.bdmLock = new ReentrantLock();

		this.listens = new CopyOnWriteArrayList<>();
		this.ntptable = new CopyOnWriteArrayList<>();

		this.dnsAddresses = dnsaddr;

		// The locator is random, generated by KLALBUtils, with prefix length 128.
		IPv6AddressGroup selfx = new IPv6AddressGroup(KLALBUtils.randomKLALBIPv6Address(), PREFIX); // 硬件标志
		initKLALB(enableVirtualAdapter, selfx);// 加载功能载具
	}

	private KLALBControllerConfigItem configItem;

	/**
	 * 根据配置对象初始化KLALBController对象
	 * 
	 * @param configItem 配置对象 {@link KLALBControllerConfigItem}
	 */
	public KLALBController(KLALBControllerConfigItem configItem) {
		this.bandwidthDistrmap = new ConcurrentHashMap<>();
		this.bdmLock = new ReentrantLock();

		this.listens = new CopyOnWriteArrayList<>();
		this.ntptable = new CopyOnWriteArrayList<>();

		// configItem is assigned before initKLALB, so loadSRv6ProtocolStack can read the TUN name
		// from it. dnsAddresses is a fresh list, so the config's DNS entries are copied rather
		// than shared.
		this.configItem = configItem;
		String vase = this.configItem.getVirtualAddress();
		this.dnsAddresses = new ArrayList<>();
		List<InetAddress> vdns = this.configItem.getDNS();
		if (vdns != null) {
			this.dnsAddresses.addAll(vdns);
		}

		// A configured virtual address becomes the locator; without one, a random address is
		// generated.
		IPv6AddressGroup selfx = null;
		if (vase != null) {
			try {
				selfx = new IPv6AddressGroup(IPv6Address.valueOf(vase), PREFIX);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		} else {
			selfx = new IPv6AddressGroup(KLALBUtils.randomKLALBIPv6Address(), PREFIX); // 硬件标志
		}

		initKLALB(true, selfx);// 加载功能载具

		// The steps after initKLALB act on the running controller: the router gets the ASN,
		// line-table entries join the advertised list, connect targets get links at once, and NTP
		// servers wait for tsk2 to pick them up.
		Long vasn = configItem.getVirtualASN();
		if (vasn != null) {
			this.getIpv6Router().setASN(vasn);
		}

		List<MultipurposeSocketAddress> linele = this.configItem.getLineTable();
		if (linele != null) {
			this.getSelflineTable().addAll(linele);
		}

		List<MultipurposeSocketAddress> linetoc = this.configItem.getConnectLineTable();
		if (linetoc != null) {
			linetoc.forEach(aline -> {
				this.addRemoteLines(aline);
			});
		}

		List<MultipurposeSocketAddress> ntps = this.configItem.getNtpServerTable();
		if (ntps != null) {
			this.getNTPTable().addAll(ntps);
		}

		// The exclusion list is rebuilt from names looked up with NetworkInterface.getByName. A
		// SocketException is printed, and that name is skipped.
		List<String> strexc = this.configItem.getNetworkInterfaceExcepts();
		this.getNetworkInterfaceExcept().clear();
		if (strexc != null) {
			for (String strexci : strexc) {
				try {
					this.getNetworkInterfaceExcept()
					.add(NetworkInterface.getByName(strexci));
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}

		
	}

	public KLALBController(List<InetAddress> daddr) {
		this(true, daddr);
	}

	public KLALBController(Inet6Address self, List<InetAddress> daddr) {
		this(self, true, daddr);
	}

	/**
	 * 随机生成硬件标识IPv6地址并创建KLALBController对象<br/>
	 * 
	 * @param enableVirtualAdapter 是否启用虚拟网卡
	 */
	public KLALBController(boolean enableVirtualAdapter) {
		this(enableVirtualAdapter, null);
	}

	/**
	 * KLALBController内置的工厂对象
	 */
	protected KLALBVirtualSocketImpl createVirtualSocketImpl() {
		return new KLALBVirtualSocketImpl(this);
	}

	/**
	 * KLALBController内置的工厂对象
	 */
	protected KLALBVirtualDatagramSocketImpl createVirtualDatagramSocketImpl() {
		return new KLALBVirtualDatagramSocketImpl(this);
	}


	public SRv6Router getIpv6Router() {
		return this.srv6Router;
	}

	/**
	 * Maps each destination address to its bandwidth distributor. In this class, entries are
	 * created and removed only by registerDistUpdateConsumer, under bdmLock.
	 */
	private Map<IPv6Address, BandwidthDistributer<PortPair>> bandwidthDistrmap;
	private Lock bdmLock;

	/**
	 * KLALBController的地域端口模块的表示监听表
	 */
	private List<MultipurposeSocketAddress> listens;
	/**
	 * Servers for nvc2; tsk2 copies them into its peer set.
	 */
	private List<MultipurposeSocketAddress> ntptable;
	/**
	 * Taken from the router in loadSRv6ProtocolStack; tsk3 skips its work while this is null.
	 */
	private KLALBRoutingProtocol routingProtocol;

	public IPv6Packet createPacketToAddress(IPv6Address addr, int flowlabel, IPv6Packet.IPv6Payload packet) {
		return this.createPacketToAddress(addr, flowlabel, packet, 1);
	}

	/**
	 * Builds a version-6 packet from this node's locator to addr, with traffic class 2, the given
	 * flow label and hop limit 255. The payload is linked back to it with setParent.
	 */
	public IPv6Packet createPacketToAddress(IPv6Address addr, int flowlabel, IPv6Packet.IPv6Payload packet, int count) {
		IPv6Packet ipv = new IPv6Packet();
		ipv.setVersion(6);
		ipv.setTrafficClass(2);
		ipv.setFlowLabel(flowlabel);
		ipv.setHopLimit(255);
		ipv.setSourceAddress(getSelf().getAddress());
		ipv.setDestinationAddress(addr);
		ipv.setPayload(packet);
		packet.setParent(ipv);
		return ipv;
	}

	/**
	 * 获取KLALBController的当前连接带宽分配表映射<br/>
	 * 用于KLALB加载器获取当前连接带宽分配状态<br/>
	 * 一般不需要使用，使用和修改一般由KLALB框架内置代码进行处理
	 * 
	 * @return 返回KLALBController的当前连接带宽分配表映射
	 */
	protected Map<IPv6Address, BandwidthDistributer<PortPair>> getBandwidthDistrmap() {
		return bandwidthDistrmap;
	}

	/**
	 * 向KLALBController的当前连接带宽分配表映射中注册带宽分配更新数据使用者即带宽分配监听器<br/>
	 * 用于KLALB加载器获取当前连接带宽分配状态或请求注销<br/>
	 * 一般不需要使用，使用和修改一般由KLALB框架内置代码进行处理
	 * 
	 * @param targetaAddress  目标连接地址
	 * @param portp           本地绑定地址的端口对
	 * @param updateConsumer 带宽分配分配更新数据使用者，该参数为<code>null</code>时 即为请求注销带宽分配器
	 */
	protected void registerDistUpdateConsumer(IPv6Address targetaAddress, PortPair portp,
			Consumer<Long> updateConsumer) {
		// A null consumer means release: the slot's consumer is cleared, its request is set to 0,
		// and the distributor is dropped if its consumer map is empty afterwards. Otherwise a
		// distributor is created on first use for that destination, with constructor argument 20L
		// * 1024 * 1024 * 1000 = 20,971,520,000, and it reports its total request to the routing
		// protocol. bdmLock makes get-or-create and removal atomic.
		if (updateConsumer == null) {
			System.out.println("连接" + targetaAddress + " " + portp + " 释放带宽!");
			this.bdmLock.lock();
			try {
				BandwidthDistributer<PortPair> bdr = this.bandwidthDistrmap.get(targetaAddress);
				if (bdr != null) {
					bdr.setDistrUpdateConsumer(portp, updateConsumer);
					bdr.setBandwidthRequest(portp, 0L);
					if (bdr.getDistrUpdateConsumerMap().isEmpty()) {
						this.bandwidthDistrmap.remove(targetaAddress);
					}
				}
			} finally {
				this.bdmLock.unlock();
			}
		} else {
			System.out.println("连接" + targetaAddress + " " + portp + " 申请带宽!");
			this.bdmLock.lock();
			try {
				BandwidthDistributer<PortPair> bdr = this.bandwidthDistrmap.get(targetaAddress);
				if (bdr == null) {
					bdr = new BandwidthDistributer<>(20L * 1024 * 1024 * 1000);
					bdr.setTotalRequestUpdateConsumer(treq -> {
						KLALBRoutingProtocol krp = this.srv6Router.getKlalbRouteProtol();
						krp.updateTotalRequestBandwidth(targetaAddress, treq);
					});
					this.bandwidthDistrmap.put(targetaAddress, bdr);
				}
				bdr.setDistrUpdateConsumer(portp, updateConsumer);
			} finally {
				this.bdmLock.unlock();
			}
		}
	}

	/**
	 * 更新KLALBController的当前连接带宽分配表映射的分配请求带宽<br/>
	 * 仅当该连接请求更新了带宽分配表更新数据使用者，即已由
	 * {@link KLALBController#registerDistUpdateConsumer(IPv6Address, PortPair, Consumer)}
	 * 请求更新了带宽分配更新数据使用者后，才可调用该方法<br/>
	 * 一般不需要使用，使用和修改一般由KLALB框架内置代码进行处理
	 * 
	 * @param targetaAddress 目标地址即远程地址
	 * @param portp          本地绑定地址端口对
	 * @param bandwidth      更新的数值
	 */
	protected void updateBandwidthRequest(IPv6Address targetaAddress, PortPair portp, long bandwidth) {
		// Negative values are rejected; for example -1 throws IllegalArgumentException "-1<0". A
		// destination without a distributor throws NullPointerException, so
		// registerDistUpdateConsumer must come first. This method does not take bdmLock.
		if (bandwidth < 0L)
			throw new IllegalArgumentException(bandwidth + "<" + 0);
		BandwidthDistributer<PortPair> bdr = this.bandwidthDistrmap.get(targetaAddress);
		if (bdr != null) {
			bdr.setBandwidthRequest(portp, bandwidth);
		} else {
			throw new NullPointerException("连接" + targetaAddress + " " + portp + " 未申请带宽!");
		}
	}

	/**
	 * 将KLALBController的流式与报文式套接字类型分别以
	 * proxyname_Stream 与 proxyname_Datagram 注册到套接字类型注册表<br/>
	 * 
	 * @param proxyname 指定星域名
	 */
	public void registerToProxyTypeAs(String proxyname) {
		// For example, "KLALB_x" registers "KLALB_x_Stream" and "KLALB_x_Datagram"; String.valueOf
		// turns a null name into "null".
		MultipurposeSocketAddress.getSocketTypeRegister().put(new StringBuilder(String.valueOf(proxyname)).append("_Stream").toString(),
				this.streamSocketType);

		MultipurposeSocketAddress.getSocketTypeRegister().put(new StringBuilder(String.valueOf(proxyname)).append("_Datagram")
				.toString(), this.datagramSocketType);
	}

	/**
	 * 获取KLALBController的集线模块对象的监听表
	 * 
	 * @return 返回KLALBController的集线模块对象的监听表
	 */
	public List<MultipurposeSocketAddress> getListenSocketAddress() {
		// Live list that tsk1 reads; adding a wildcard listen address makes tsk1 advertise it on
		// every non-loopback local address.
		return listens;
	}

	/**
	 * 获取KLALBController的NTP本地服务器表
	 * 
	 * @return 返回KLALBController的NTP本地服务器表
	 */
	public List<MultipurposeSocketAddress> getNTPTable() {
		return ntptable;
	}

	/**
	 * 获取KLALBController的设置初始化后的当前配置对象
	 * 
	 * @return 返回KLALBController的设置初始化后的当前配置对象
	 */
	public KLALBControllerConfigItem getConfigItem() {
		return configItem;
	}
}
