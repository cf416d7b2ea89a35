/*
 * Runs a link-state routing protocol for an SRv6 router over a virtual raw socket on protocol 252.
 * run() is the receiver thread: it parses incoming packets, merges newer router snapshots into
 * netmap, relays floods and hands JSON data to listeners. The sender thread that run() spawns
 * rebuilds this router's own snapshot every 20 ms, floods it, and expires stale routers and
 * hotspots. Both threads flag changes with noticeUpdate(); computeShortestPathIfUpdated() then
 * turns netmap into an indexed graph, runs the Dijkstra solver from this router and publishes a
 * NetmapDirections snapshot, which createSegmentList and getDijkstraPrevNode read. run() must have
 * started before anything is sent, because it creates the socket that writePacket uses.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;

import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;
import org.zenrovel.cloud.network.ipv6.IPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.ipv6.Neighbor;
import org.zenrovel.cloud.network.klalb.KLALBVirtualRawSocket;
import org.zenrovel.cloud.network.monitor.DelayMonitorData;
import org.zenrovel.cloud.network.monitor.MonitorData;
import org.zenrovel.cloud.network.monitor.SpeedAndTrafficAndDelayMonitorDataImpl;
import org.zenrovel.cloud.network.monitor.SpeedAndTrafficMonitorData;
import org.zenrovel.cloud.network.monitor.SpeedAndTrafficMonitorDataImpl;
import org.zenrovel.membandboost.MembandBoost;

public class KLALBRoutingProtocol extends Thread {
	// 是否开启调试
	private final static boolean debug = false;
	/**
	 * Latest snapshot of this router built by getSelfRouterInfo; it is also stored in netmap under
	 * the router's own locator.
	 */
	private RouterInfo selfRouterInfo;
	/**
	 * Router snapshots keyed by locator address, this router's own included; both threads write
	 * it, hence the concurrent map.
	 */
	private Map<IPv6Address, RouterInfo> netmap = new ConcurrentHashMap<>();

	// mapping of IPv6<->index
	private volatile Map<IPv6Address, Long> addresses;
	/**
	 * Outgoing links per source locator from the last computation, published together with
	 * addresses.
	 */
	private volatile Map<IPv6Address, List<LinkDirection>> paths;

	/**
	 * Flood targets are neighbor locators on this port; the receiver compares that socket address
	 * with a packet's sender to avoid sending it back.
	 */
	public static final int DEFAULT_PORT = 1001;
	public static final int DEFAULT_PROTOCOL_NUMBER = 252;
	public static final long HOTSOPT_TIMEOUT = 1000000000;// 1s
	public static final int HOTSOPT_REPORT_INTERVAL = 1000000;// 1ms

	private SRv6Router router;

	public SRv6Router getRouter() {
		return router;
	}

	public KLALBRoutingProtocol(SRv6Router router) {
		super();
		this.router = router;
	}

	/**
	 * Start times of the two flood cycles in nanoseconds; because they start at construction, the
	 * first short flood waits 2 s and the first long one 20 s.
	 */
	private long floodTimer = System.nanoTime();
	private long floodTimer2 = System.nanoTime();
	private long requestTimer = System.nanoTime();
	private KLALBVirtualRawSocket ds = null;
	/**
	 * Serialises ds.send, since the receiver thread (replies, relayed floods), the sender thread
	 * (periodic floods) and callers of sendJsonPacketToAddress share one socket.
	 */
	private ReentrantLock sendLock = new ReentrantLock();

	/**
	 * Listeners for JSON_DATA packets; the copy-on-write set lets the receiver thread iterate
	 * while clients add or remove themselves.
	 */
	private Set<BiConsumer<SocketAddress, JsonDataPacket>> receivers = new CopyOnWriteArraySet<>();

	public void addReceiver(BiConsumer<SocketAddress, JsonDataPacket> rec) {
		receivers.add(rec);
	}

	public void removeReceiver(BiConsumer<SocketAddress, JsonDataPacket> rec) {
		receivers.remove(rec);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("KLALB路由协议接收线程");

		this.getSelfRouterInfo();

		// 这个socket用来收申请
		try {
			// The socket must exist before the sender thread starts, because flooding writes
			// through it.
			ds = new KLALBVirtualRawSocket(router.getinLoopback(), router.getLocator().getAddress().toInet6Address(),
					DEFAULT_PROTOCOL_NUMBER);
			new Thread(() -> {
				Thread.currentThread().setName("KLALB路由协议发送线程");
				while (true) {
					try {
						// 刷新自己路由信息
						this.selfRouterInfo = getSelfRouterInfo();
						// Storing a fresh snapshot on every pass keeps this router's own entry
						// from timing out and guarantees computeShortestPath finds a local entry.
						RouterInfo oslf = netmap.put(selfRouterInfo.getLocator().getAddress(), selfRouterInfo);
						// Flagged unconditionally, so routes are recomputed on every 20 ms pass
						// even when no neighbor changed.
						noticeUpdate();

						long cur = System.nanoTime();

						// timeout of flooding
						if (cur - floodTimer > 20000000000L) {
							floodTimer = cur;
							// ASN -1 disables the ASN filter in floodPacket, so this copy reaches
							// all neighbors and crosses domain borders; receivers keep relaying it
							// because the flood flag is set.
							this.floodPacket(null, new RouterInfoPacket(selfRouterInfo, true, -1));
						}

						// Every 2 s a copy tagged with this router's ASN is flooded; floodPacket
						// forwards it only to neighbors known in netmap with the same ASN, keeping
						// the frequent traffic inside the domain.
						if (cur - floodTimer2 > 2000000000L) {
							floodTimer2 = cur;
							this.floodPacket(null, new RouterInfoPacket(selfRouterInfo, true, router.getASN()));
						}

						Iterator<Entry<IPv6Address, RouterInfo>> iterator = netmap.entrySet().iterator();

						while (iterator.hasNext()) {
							Entry<IPv6Address, RouterInfo> entry = iterator.next();
							RouterInfo info = entry.getValue();

							// 同域
							long timeout = 30000000000L;
							// Entries from the local ASN, refreshed by the 2 s flood, use the
							// 2000000000 limit; foreign ones, which arrive only through the 20 s
							// flood, get 30000000000.
							if (info.getAsn() == router.getASN()) {
								timeout = 2000000000;
							}

							if (info.checkTimeOut(timeout)) {
								if(debug) {
									System.out.println(info + "已经超时！");
								}
								
								// Removing through the iterator is allowed on the concurrent map
								// and does not interfere with the receiver thread's puts.
								iterator.remove();
								noticeUpdate();
							}
						}

						computeShortestPathIfUpdated();

						// A hotspot entry lives until HOTSOPT_TIMEOUT passes without
						// putHotspotAddress refreshing it.
						Iterator<Entry<IPv6Address, HotspotAddressTimer>> hotspotIterator = hotspots.entrySet()
								.iterator();
						while (hotspotIterator.hasNext()) {
							Entry<IPv6Address, HotspotAddressTimer> entry = hotspotIterator.next();
							if (entry.getValue().checkTimeOut()) {
								hotspotIterator.remove();
							}
						}

						Thread.sleep(20);
					} catch (InterruptedException e1) {
						// Errors are printed and the loop carries on, so a failed send or an
						// interrupt never stops this thread.
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}).start();
			while (true) {
				try {

					// Sized to 65535 so any datagram fits; a new array is taken for every packet.
					byte[] ca = MembandBoost.allocateUninitializedArray(65535);
					DatagramPacket dgp = new DatagramPacket(ca, ca.length);

					// 堵塞
					ds.receive(dgp);

					// Only the first getLength() bytes belong to this datagram.
					ByteArrayInputStream bi = new ByteArrayInputStream(dgp.getData(), 0, dgp.getLength());
					// The cases below cast kp to the subclass that matches its type.
					KLALBRoutingProtocolPacket kp = KLALBRoutingProtocolPacket
							.readKLALBPacketFromChannel(Channels.newChannel(bi));

					switch (kp.getType()) {
					case KLALBRoutingProtocolPacket.RINFO_REQ:
						// 把自己结点信息回复给请求方

						RouterInfo rifr = netmap.get(router.getLocator().getAddress());
						// Nothing is answered until the sender thread has stored the first self
						// snapshot.
						if (rifr != null) {
							// The reply is a non-flooding copy with ASN -1, sent straight back to
							// the requester's address.
							this.writePacket(new RouterInfoPacket(rifr, false, -1), dgp.getSocketAddress());

						}
						break;
					case KLALBRoutingProtocolPacket.RINFO:
						RouterInfoPacket rifp = (RouterInfoPacket) kp;
						RouterInfo rif = rifp.getRinfo();

						RouterInfo oldrif = netmap.get(rif.getLocator().getAddress());
						// Only a strictly newer create time replaces an entry, which is what stops
						// floods from circling: a copy already seen is neither stored nor relayed.
						// Example: with an entry stamped 1000, copies stamped 1000 or 990 are
						// dropped and one stamped 1020 is stored and forwarded.
						if (oldrif == null || oldrif.getCreateTime() < rif.getCreateTime()) {
							// 路由信息更新
							netmap.put(rif.getLocator().getAddress(), rif);
							noticeUpdate();

							if (rifp.isFlood()) {
								// Relays to every neighbor except the sender, keeping the packet's
								// own ASN filter.
								this.floodPacket(dgp.getSocketAddress(), rifp);
							}
						}

						// Runs even when nothing was stored here; it does nothing unless some
						// thread has flagged a change.
						computeShortestPathIfUpdated();

						break;
					case KLALBRoutingProtocolPacket.JSON_DATA:
						JsonDataPacket data = (JsonDataPacket) kp;
						// Listeners run on this receiver thread, so a slow listener delays routing
						// packets.
						receivers.forEach((v) -> {
							v.accept(dgp.getSocketAddress(), data);
						});

						break;
					}

				} catch (IOException e) {
					// A malformed or failed datagram is printed and skipped; the receive loop goes
					// on.
					e.printStackTrace();
				}
			}
		} catch (SocketException e2) {

			// Reached only when the socket cannot be created, because a SocketException inside the
			// loop is an IOException and is caught there.
			e2.printStackTrace();
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}

	/**
	 * Sends rifp once to each neighbor locator on DEFAULT_PORT. ist drops locators repeated across
	 * links, except skips the sender, and when the packet carries a real ASN a neighbor is reached
	 * only if netmap already holds its snapshot with that ASN. Example: with N1 (ASN 5), N2 (ASN
	 * 7) and N3 not yet in netmap, a packet with ASN 5 reaches only N1 and one with ASN -1 reaches
	 * all three.
	 */
	private void floodPacket(SocketAddress except, RouterInfoPacket rifp) throws IOException {

		long asn = rifp.getASN();

		List<Neighbor> ln = router.getNeighbors();

		Set<InetSocketAddress> ist = new HashSet<>();
		for (Neighbor addresses : ln) {
			// A neighbor whose locator is not yet known cannot be addressed.
			if (addresses.getLocator() == null) {
				continue;
			}

			InetSocketAddress isa = new InetSocketAddress(addresses.getLocator().getAddress().toInet6Address(),
					DEFAULT_PORT);

			if (!ist.add(isa)) {
				continue;
			}

			if (isa.equals(except)) {
				continue;
			}
			// asn为-1不使用路由信息的asn过滤
			if (asn == -1) {
				this.writePacket(rifp, isa);
				continue;
			} else {
				RouterInfo nif = netmap.get(IPv6Address.valueOf(isa.getAddress()));
				if (nif == null) {
					continue;
				}
				if (nif.getAsn() != asn) {
					continue;
				}
			}

			this.writePacket(rifp, isa);

		}

	}

	public void sendJsonPacketToAddress(JsonDataPacket pkt, SocketAddress dest) throws IOException {
		this.writePacket(pkt, dest);
	}

	/**
	 * Serialises pkt into a byte array and sends it as one datagram under sendLock. A
	 * BindException is logged with dest and dropped so flooding continues; any other failure
	 * reaches the caller.
	 */
	private void writePacket(KLALBRoutingProtocolPacket pkt, SocketAddress dest) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(65535);
		KLALBRoutingProtocolPacket.writeKLALBPacketToChannel(Channels.newChannel(bos), pkt);

		byte[] to = bos.toByteArray();

		DatagramPacket dgpx = new DatagramPacket(to, to.length);

		dgpx.setSocketAddress(dest);

		// 单次发送
		var v = this.sendLock;
		v.lock();

		try {
			this.ds.send(dgpx);
		}catch(Exception e) {
			if(e instanceof BindException) {
				e.printStackTrace();
				System.err.println("Cannot assign:"+dest);
			}else {
				throw e;
			}
		} finally {
			v.unlock();
		}

	}

	/**
	 * Solver fed by computeShortestPath; createSegmentList reads getDirection as a predecessor
	 * index per node, with the source pointing at itself and -1 for unreachable nodes.
	 */
	private DijkstraAlgorithm algorithm=new SingleDijkstraAlgorithm();

	/**
	 * Keeps the two threads from running the shared solver instance at the same time.
	 */
	private ReentrantLock directionLock = new ReentrantLock();

	/**
	 * Holds one computation's predecessor array with the index-to-address list and
	 * address-to-index map it was built from; the field is replaced as a whole, so a reader
	 * holding one reference sees matching parts.
	 */
	private static class NetmapDirections {
		private long[] direction;

		private List<IPv6Address> direction_rias;

		private Map<IPv6Address, Long> direction_airs;

		public NetmapDirections(long[] direction, List<IPv6Address> rias, Map<IPv6Address, Long> direction_airs) {
			super();
			this.direction = direction;
			this.direction_rias = rias;
			this.direction_airs = direction_airs;
		}

		public NetmapDirections(long[] direction, List<Inet6Address> rias, Map<Inet6Address, Long> airs, Object obj) {
			super();
			this.direction = direction;
			this.direction_rias = new ArrayList<>();
			rias.forEach(addr -> this.direction_rias.add(new IPv6Address(addr)));
			this.direction_airs = new HashMap<>();
			airs.forEach((k, v) -> this.direction_airs.put(new IPv6Address(k), v));
		}

		public long[] getDirection() {
			return direction;
		}

		public List<IPv6Address> getDirection_rias() {
			return direction_rias;
		}

		public Map<IPv6Address, Long> getDirection_airs() {
			return direction_airs;
		}

	}

	private volatile NetmapDirections directions;

	/**
	 * Dirty flag set by any change to netmap or to requested bandwidth, so many changes between
	 * passes cost one recomputation.
	 */
	private volatile boolean updated = false;

	public void noticeUpdate() {
		updated = true;
	}

	private void computeShortestPathIfUpdated() {
		if (updated) {
			this.computeShortestPath();
			updated = false;
		}
	}

	/**
	 * Numbers every locator in netmap and every neighbor they report, collects each router's
	 * outgoing LinkDirection list, and packs the graph into arrays: pointers[i] holds the offset
	 * and count of node i's links in heap, and each heap row holds target index and weight.
	 * Example: A(0) links to B and C, B(1) links to A, C(2) reports none, giving pointers
	 * [[0,2],[2,1],[3,0]] and heap [[1,dAB],[2,dAC],[0,dBA]]. Indexes follow map iteration order,
	 * so they can change between runs, and each result is published with its own mapping.
	 */
	private void computeShortestPath() {
		this.directionLock.lock();
		try {
			// 无有效路由表
			if (this.netmap.get(router.getLocator().getAddress()) == null) {
				return;
			}

			Set<Entry<IPv6Address, RouterInfo>> s = this.netmap.entrySet();

			Map<IPv6Address, Long> airs = new HashMap<>(this.netmap.size() * 2, 0.4f);
			List<IPv6Address> rias = new ArrayList<>(this.netmap.size() + 1);

			Map<IPv6Address, List<LinkDirection>> paths = new HashMap<>();

			long number = 0;

			for (Entry<IPv6Address, RouterInfo> entry : s) {

				// Neighbors with no snapshot of their own still get an index so links to them can
				// be stored; they simply have no outgoing links.
				if (!airs.containsKey(entry.getKey())) {
					airs.put(entry.getKey(), number);
					rias.add(entry.getKey());
					number++;
				}

				List<NeighborInfo> ni = entry.getValue().getNeighborAddresses();
				for (NeighborInfo neighborInfo : ni) {
					IPv6Address ias2 = neighborInfo.getLocator().getAddress();
					if (!airs.containsKey(ias2)) {
						airs.put(ias2, number);
						rias.add(ias2);
						number++;
					}

					List<LinkDirection> lp1 = paths.get(entry.getKey());
					if (lp1 == null) {
						paths.put(entry.getKey(), lp1 = new ArrayList<>());
					}

					lp1.add(new LinkDirection(neighborInfo.getLocal(), neighborInfo.getNeighbor(), entry.getKey(), ias2,
							neighborInfo.getUploadDelay(), neighborInfo.getUploadDelayMin(),
							neighborInfo.getUploadSpeed(), neighborInfo.getUploadSpeedMax()));
				}
			}

			long[][] pointers = new long[airs.size()][2];

			long heappos = 0;
			long linknumber = 0;

			for (Entry<IPv6Address, List<LinkDirection>> entry : paths.entrySet()) {
				linknumber += entry.getValue().size();
			}

			long[][] heap = new long[(int) linknumber][2];

			// Walking indexes in order keeps each node's links contiguous in heap; a node without
			// a paths entry gets count 0 at the current offset.
			for (long i = 0; i < number; i++) {
				long heapindex = 0;
				pointers[(int) i][0] = heappos;
				IPv6Address ia = rias.get((int) i);
				List<LinkDirection> lks = paths.get(ia);
				if (lks != null) {
					for (LinkDirection linkPath : lks) {
						heap[(int) (heappos + heapindex)][0] = airs.get(linkPath.getToLocator());
						heap[(int) (heappos + heapindex)][1] = linkPath.getWeight();

						heapindex++;
					}
				}

				heappos += heapindex;
				pointers[(int) i][1] = heapindex;
			}

			// The source index exists because of the check at the top.
			this.algorithm.setGraph(pointers, heap, airs.get(router.getLocator().getAddress()));
			this.algorithm.run();

			this.directions = new NetmapDirections(this.algorithm.getDirection(), rias, airs);

			this.addresses = airs;
			this.paths = paths;
		} finally {
			this.directionLock.unlock();
		}
	}

	/**
	 * One directed link from fromLocator to toLocator as reported by the sending router, with
	 * measured delay and speed; getWeight returns the delay alone, so path cost is summed delay.
	 */
	public static class LinkDirection {
		private IPv6AddressGroup fromAddress;
		private IPv6AddressGroup toAddress;
		private IPv6Address fromLocator, toLocator;
		private long delay, delayMin;
		private long speed;// 发送端到接收端的带宽

		public long getSpeed() {
			return speed;
		}

		public IPv6AddressGroup getFromAddress() {
			return fromAddress;
		}

		public IPv6AddressGroup getToAddress() {
			return toAddress;
		}

		public long getDelay() {
			return delay;
		}

		public long getBandwidth() {
			return bandwidth;
		}

		public long getDelayMin() {
			return delayMin;
		}

		private long bandwidth;// 发送端最大带宽

		public LinkDirection(IPv6AddressGroup fromAddress, IPv6AddressGroup toAddress, IPv6Address fromLocator,
				IPv6Address toLocator, long delay, long delayMin, long speed, long bandwidth) {
			super();
			this.fromAddress = fromAddress;
			this.toAddress = toAddress;
			this.fromLocator = fromLocator;
			this.toLocator = toLocator;
			this.delay = delay;
			this.delayMin = delayMin;
			this.speed = speed;
			this.bandwidth = bandwidth;
		}

		@Override
		public String toString() {
			return "LinkDirection [fromAddress=" + fromAddress + ", toAddress=" + toAddress + ", fromLocator="
					+ fromLocator + ", toLocator=" + toLocator + ", delay=" + delay + ", delayMin=" + delayMin
					+ ", speed=" + speed + ", bandwidth=" + bandwidth + "]";
		}

		public IPv6Address getFromLocator() {
			return fromLocator;
		}

		/**
		 * Equality and hash use only the two address groups, so two reports of the same interface
		 * pair with different measurements compare equal.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(fromAddress, toAddress);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LinkDirection other = (LinkDirection) obj;
			if (Objects.equals(fromAddress, other.fromAddress) && Objects.equals(toAddress, other.toAddress))
				return true;
			return false;
		}

		public IPv6Address getToLocator() {
			return toLocator;
		}

		public long getWeight() {
			return this.delay;
		}
	}

	/**
	 * Builds this router's snapshot from its link table: one NeighborInfo per neighbor on every
	 * up, non-loopback link, with the link's first address group as the local end. Missing
	 * measurements fall back to a delay of 10000000000 and speed of 1024*1024, so an unmeasured
	 * link weighs heavily in the delay-based search. The create time is wall-clock milliseconds,
	 * which receivers compare to keep only the newest snapshot.
	 */
	private RouterInfo getSelfRouterInfo() {
		List<IPv6NetworkLink> links = router.getLinkTabel();
		Object[] nls = links.toArray();

		// 自己的路由
		RouterInfo ri = new RouterInfo(System.currentTimeMillis(), router.getLocator(), router.getASN());

		for (int i = 0; i < nls.length; i++) {
			IPv6NetworkLink nl = (IPv6NetworkLink) nls[i];
			// 不广播回环和关闭的链接
			if (nl.isLoopBack() || !nl.isUp()) {
				continue;
			}
			List<Neighbor> neis = nl.getNeighborsInfo();

			for (Iterator<Neighbor> neighborIterator = neis.iterator(); neighborIterator.hasNext();) {
				Neighbor addresses = neighborIterator.next();

				long updelay = 10000000000L, downdelay = 10000000000L;
				long updelayMin = 10000000000L, downdelayMin = 10000000000L;

				long uploadspeed = 1024 * 1024, downloadspeed = 1024 * 1024;
				long uploadspeedmax = 1024 * 1024, downloadspeedmax = 1024 * 1024;

				MonitorData md = addresses.getMonitor();

				if (md != null) {
					// delay
					if (md instanceof DelayMonitorData) {
						updelay = ((DelayMonitorData) md).getOutDelay();
						downdelay = ((DelayMonitorData) md).getInDelay();

						if (md instanceof SpeedAndTrafficAndDelayMonitorDataImpl) {
							updelayMin = ((SpeedAndTrafficAndDelayMonitorDataImpl) md).getOutDelayMin();
							downdelayMin = ((SpeedAndTrafficAndDelayMonitorDataImpl) md).getInDelayMin();
						}

					}

					// speed
					if (md instanceof SpeedAndTrafficMonitorData) {
						uploadspeed = ((SpeedAndTrafficMonitorData) md).getOutSpeed();
						downloadspeed = ((SpeedAndTrafficMonitorData) md).getInSpeed();

						if (md instanceof SpeedAndTrafficMonitorDataImpl smd) {
							uploadspeedmax = smd.getOutSpeedMax();
							downloadspeedmax = smd.getInSpeedMax();
						}
					}

				}

				NeighborInfo ni = new NeighborInfo(nl.getAddressGroups().get(0), addresses.getAddress(),
						addresses.getLocator(), updelay, downdelay, updelayMin, downdelayMin, uploadspeed, downloadspeed,
						uploadspeedmax, downloadspeedmax);

				ni.setContext(addresses);

				ri.getNeighborAddresses().add(ni);
			}

		}
		return ri;
	}

	public Map<IPv6Address, Long> getAddresses() {
		return addresses;
	}

	public Map<IPv6Address, List<LinkDirection>> getPaths() {
		return paths;
	}

	/**
	 * Follows predecessor links from dest back to this router, adding every hop except this
	 * router, so the list starts with dest and ends with the first hop. Example: for self→X→D with
	 * direction[D]=X, direction[X]=self and direction[self]=self the result is [D, X]. Returns
	 * null before the first computation, for an unknown destination or when any hop is
	 * unreachable; for dest equal to this router the list is empty.
	 */
	public IPv6Packet.IPv6SegmentRoutingHeader createSegmentList(IPv6Address dest) {

		NetmapDirections directionsx = this.directions;
		// 并未开始路由计算
		if (directionsx == null) {
			return null;
		}

		Long dn = directionsx.getDirection_airs().get(dest);
		// 目标在网络中不存在
		if (dn == null) {
			return null;
		}

		IPv6Packet.IPv6SegmentRoutingHeader segs = new IPv6Packet.IPv6SegmentRoutingHeader();
		List<IPv6Address> segments = segs.getAddresses();

		while (true) {
			long idx = directionsx.getDirection()[dn.intValue()];
			// 无法到达目标
			if (idx == -1) {
				return null;
			}

			if (idx == dn) {
				break;
			} else {
				segments.add(directionsx.getDirection_rias().get(dn.intValue()));
			}
			dn = idx;

		}
		segs.resetSegmentPos();
		return segs;
	}

	public long getDevicesFound() {
		return this.netmap.size();
	}

	/**
	 * Tracks when an address was last marked (putTime, for expiry) and last reported (reportTime,
	 * allowed once per HOTSOPT_REPORT_INTERVAL), both in System.nanoTime units.
	 */
	private static class HotspotAddressTimer {
		private long putTime;

		private long reportTime;

		public HotspotAddressTimer() {
			super();
			putTime = System.nanoTime();
			reportTime = System.nanoTime();
		}

		public boolean checkTimeOut() {
			if ((System.nanoTime() - this.putTime) > HOTSOPT_TIMEOUT) {
				return true;
			}
			return false;
		}

		public boolean checkReportTime() {
			long cu = System.nanoTime();
			if ((cu - this.reportTime) > HOTSOPT_REPORT_INTERVAL) {
				this.reportTime = cu;
				return true;
			}
			return false;
		}

		public void refreshTimeout() {
			this.putTime = System.nanoTime();
		}
	}

	private Map<IPv6Address, HotspotAddressTimer> hotspots = new ConcurrentHashMap<>();

	/**
	 * A new address gets a timer and a known one has its expiry pushed back, so an address stays
	 * while it is marked at least once per HOTSOPT_TIMEOUT.
	 */
	public void putHotspotAddress(IPv6Address iPv6Address) {
		HotspotAddressTimer hat = hotspots.get(iPv6Address);
		if (hat == null) {
			hotspots.put(iPv6Address, hat = new HotspotAddressTimer());
		} else {
			hat.refreshTimeout();
		}

		if (!hat.checkReportTime()) {
			return;
		}
	}

	private Map<IPv6Address, Long> toIpBandwidth = new ConcurrentHashMap<>();

	/**
	 * A non-positive total removes the target and a positive one stores it; recomputation is
	 * flagged only when the stored value changes, so storing 500 twice flags once. treq is
	 * unboxed, so it must not be null.
	 */
	public void updateTotalRequestBandwidth(IPv6Address targetaAddress, Long treq) {
		Objects.requireNonNull(targetaAddress);
		if (treq <= 0) {
			if (this.toIpBandwidth.remove(targetaAddress) != null) {
				noticeUpdate();
			}
		} else {
			Long old = this.toIpBandwidth.put(targetaAddress, treq);
			if (old == null || old.longValue() != treq.longValue()) {
				noticeUpdate();
			}
		}
	}

	/**
	 * Returns the predecessor of text on the current shortest-path tree; null before the first
	 * computation or for unknown or unreachable addresses, and this router itself when text is
	 * this router.
	 */
	public IPv6Address getDijkstraPrevNode(IPv6Address text) {

		// Reading the volatile field once keeps the array and mappings from the same computation.
		NetmapDirections directionsx = this.directions;

		// 并未开始路由计算
		if (directionsx == null) {
			return null;
		}

		// 目标在网络中不存在
		Long l = directionsx.getDirection_airs().get(text);

		if (l == null) {
			return null;
		}

		long number = l.longValue();

		long prev = directionsx.getDirection()[(int) number];

		// 无法到达
		if (prev == -1) {
			return null;
		}

		return directionsx.getDirection_rias().get((int) prev);
	}

}
