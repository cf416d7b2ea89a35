/*
 * Routes IPv6 packets for one node over a table of network links, with segment-routing (SRH)
 * handling, repair of segment lists whose next segment has no route, and KLALB OAM telemetry.
 * Received and generated packets are handed to a shared executor, dropped if their OAM UUID was
 * seen recently, given a hop-by-hop header and a segment list if they lack one, and then routed by
 * longest-prefix lookup in per-prefix-length maps. Congestion-aware load balancing picks the first
 * usable route. Local SRv6 endpoints advance the segment list and route again. updateRouteTabel
 * must run after links are added or the locator changes, and runKLALBRouteProtocol enables
 * segment-list creation. Per-packet timings feed counters that a 100 ms timer turns into backplane
 * statistics.
 */
package org.zenrovel.cloud.network.srv6;

import com.google.gson.internal.Pair;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jctools.counters.FixedSizeStripedLongCounter;
import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.network.congestion.MessageBatcher;
import org.zenrovel.cloud.network.ipv6.ControlledIPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.ICMPv6PostcardPacket;
import org.zenrovel.cloud.network.ipv6.ICMPv6TimeExceededPacket;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;
import org.zenrovel.cloud.network.ipv6.IPv6HopByHopTLV;
import org.zenrovel.cloud.network.ipv6.IPv6LinkStateListener;
import org.zenrovel.cloud.network.ipv6.IPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.ipv6.KLALBOAMHopByHopTLV;
import org.zenrovel.cloud.network.ipv6.KLALBPassportHopByHopTLV;
import org.zenrovel.cloud.network.ipv6.LoopbackIPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.Neighbor;
import org.zenrovel.cloud.network.ipv6.PadNHopByHopTLV;
import org.zenrovel.cloud.network.ipv6.PostcardEntry;
import org.zenrovel.cloud.network.ipv6.RouteItem;
import org.zenrovel.cloud.network.klalb.KLALBRemoteLink;
import org.zenrovel.cloud.network.klalb.KLALBUtils;
import org.zenrovel.concurrent.HighPerformanceExecutor2;
import org.zenrovel.concurrent.TimeoutConcurrentHashMap;
import org.pcap4j.packet.IllegalRawDataException;

/**
 * One instance owns its link list, route tables, counters and timer, while the packet executor is
 * static and shared by all instances.
 */
public class SRv6Router {
	private static final boolean debug = false;

	/**
	 * 1024 * 16 = 16384 bytes.
	 */
	public static final int MTU = 1024 * 16;
	public static final int MAX_REROUTE_COUNT = 2;

	private static final int IPv6_BITS = 128;

	/**
	 * Remembers OAM packet UUIDs so repeated copies are dropped; the backing map is given a
	 * timeout of three seconds in nanoseconds, an initial size of 1024 and a 0.5 load factor.
	 */
	private Set<UUID> unduplicateSet = Collections
			.newSetFromMap(new TimeoutConcurrentHashMap<UUID, Boolean>(TimeUnit.SECONDS.toNanos(3), 1024, 0.5f));;

	private HighAccuracyClock clock;
	/**
	 * Returns null, after printing the stack trace, if the literal cannot be resolved.
	 */
	private static Inet6Address getLoopbackAddress() {

		try {
			return (Inet6Address) Inet6Address.getByName("::1");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	};

	private static Inet6Address getAnyLocalAddress() {

		try {
			return (Inet6Address) Inet6Address.getByName("::0");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	};

	/**
	 * Flat list returned by getRouteTabel, separate from the routeTable0 list that
	 * updateRouteTabel rebuilds.
	 */
	private List<RouteItem> routeTabel = new ArrayList<>();

	/**
	 * Copy-on-write, so links may be added while routing threads or the neighbor queries iterate
	 * over it.
	 */
	private List<IPv6NetworkLink> linkTabel = new CopyOnWriteArrayList<>();
	private final LoopbackIPv6NetworkLink inLoopBack;

	public List<IPv6NetworkLink> getLinkTabel() {
		return linkTabel;
	}

	public List<RouteItem> getRouteTabel() {
		return routeTabel;
	}

	public List<RouteItem> getCurrentRouteTabel() {
		return routeTable0;
	}

	// 二次路由
	private Consumer<IPv6Packet> defaultReroute = new Consumer<IPv6Packet>() {

		// Installed on controlled links by updateRouteTabel so a link can hand a packet back;
		// reroute=true keeps the hop limit unchanged in processPacket.
		@Override
		public void accept(IPv6Packet pack) {
			routePacket(null, pack, true);
		}
	};

	/**
	 * Returns true when the packet should be processed: packets without a KLALB OAM TLV always
	 * pass, and packets with one pass only when their UUID was not already in unduplicateSet.
	 */
	private boolean unduplicate(IPv6Packet pack) {
		IPv6Packet.IPv6HopByHopHeader hbh = pack.getHopByHopHeader();

		KLALBOAMHopByHopTLV oamtlv = null;

		if (hbh != null) {
			List<IPv6HopByHopTLV> tlvs = hbh.getTlvs();

			for (IPv6HopByHopTLV tlv : tlvs) {
				if (tlv instanceof KLALBOAMHopByHopTLV) {
					oamtlv = (KLALBOAMHopByHopTLV) tlv;
					break;
				}
			}
		}

		if (oamtlv == null) {
			return true;
		}

		return unduplicateSet.add(oamtlv.getUUID());
	}

	/**
	 * Receive callback given to every link; packet decoding is deferred through the Supplier until
	 * the executor task runs.
	 */
	private BiConsumer<IPv6NetworkLink, Supplier<IPv6Packet>> srhReceive = new BiConsumer<>() {

		@Override
		public void accept(IPv6NetworkLink link, Supplier<IPv6Packet> pack) {
			enqueuePacketReceiveTask(link, pack);
		}
	};

	/**
	 * Turns each of the three link state events into the same onLinkChanged notification to every
	 * registered router listener.
	 */
	private class LinkListener implements IPv6LinkStateListener {
		@Override
		public void onOnlineStateUpdate(IPv6NetworkLink link) {
			srListeners.forEach((v) -> {
				v.onLinkChanged(SRv6Router.this, link);
			});
		}

		@Override
		public void onAddressUpdate(IPv6NetworkLink link) {
			srListeners.forEach((v) -> {
				v.onLinkChanged(SRv6Router.this, link);
			});
		}

		@Override
		public void onLocatorUpdate(IPv6NetworkLink link) {
			srListeners.forEach((v) -> {
				v.onLinkChanged(SRv6Router.this, link);
			});
		}

	}

	private IPv6LinkStateListener listener = new LinkListener();
	private Set<SRv6RouterListener> srListeners = new CopyOnWriteArraySet<>();

	public void addSRv6RouterListener(SRv6RouterListener listener) {
		srListeners.add(listener);
	}

	public void removeSRv6RouterListener(SRv6RouterListener listener) {
		srListeners.remove(listener);
	}

	/**
	 * Rebuilds only the prefix-indexed maps from the current routeTable0 and sorts each bucket,
	 * without recomputing route costs as updateRouteTabel does.
	 */
	public void sortRouteTabel() {

		// Index i holds routes with prefix length i, so 129 slots cover lengths 0 through 128.
		List<Map<IPv6Address, List<RouteItem>>> routeTabel1x = new ArrayList<>(129);

		for (int i = 0; i < 129; i++) {
			routeTabel1x.add(new HashMap<>(1024, 0.5f));
		}

		List<RouteItem> routeTabel0x = routeTable0;

		for (RouteItem item : routeTabel0x) {
			IPv6AddressGroup iag = item.getDestination();
			Map<IPv6Address, List<RouteItem>> map = routeTabel1x.get(iag.getPrefixLength());
			List<RouteItem> newlist = new ArrayList<RouteItem>();
			// putIfAbsent returns the existing bucket for this network address, or null after
			// inserting newlist, so routes with the same prefix share one list.
			List<RouteItem> oldlist = map.putIfAbsent(iag.getAddress(), newlist);
			if (oldlist == null)
				oldlist = newlist;
			oldlist.add(item);
		}

		for (Map<IPv6Address, List<RouteItem>> map : routeTabel1x) {
			for (List<RouteItem> v : map.values()) {
				Collections.sort(v);
			}
		}

		// Published by a single volatile write, so lookups see either the whole old map set or the
		// whole new one.
		this.routeTabel1 = routeTabel1x;
	}

	/**
	 * Collects the routes of every link, wires each link to this router (router reference, state
	 * listener, receive callback and, for controlled links, reroute callback and congestion lock),
	 * then rebuilds both route tables.
	 */
	public void updateRouteTabel() {
		List<RouteItem> routeTabel0x = new ArrayList<>();
		for (IPv6NetworkLink nlink : this.linkTabel) {
			List<RouteItem> routes = nlink.getRouteItems();
			routeTabel0x.addAll(routes);
			nlink.setSRv6Router(this);
			nlink.addIPv6LinkStateListener(this.listener);
			nlink.setReceiveConsumer(this.srhReceive);
			if (nlink instanceof ControlledIPv6NetworkLink) {
				((ControlledIPv6NetworkLink) nlink).setRerouteConsumer(this.defaultReroute);
				((ControlledIPv6NetworkLink) nlink).setCongressCondition(this.congressLock, this.congressCondition);
			}
		}

		// Costs are refreshed before sorting because RouteItem's natural order is what puts
		// preferred routes first.
		for (RouteItem routeItem : routeTabel0x) {
			routeItem.updateCost();
		}
		Collections.sort(routeTabel0x);

		List<Map<IPv6Address, List<RouteItem>>> routeTabel1x = new ArrayList<>(129);

		for (int i = 0; i < 129; i++) {
			routeTabel1x.add(new HashMap<>(1024, 0.5f));
		}

		// Items are added in sorted order, so each bucket keeps the global order without sorting
		// it again.
		for (RouteItem item : routeTabel0x) {
			IPv6AddressGroup iag = item.getDestination();
			Map<IPv6Address, List<RouteItem>> map = routeTabel1x.get(iag.getPrefixLength());
			List<RouteItem> newlist = new ArrayList<RouteItem>();
			List<RouteItem> oldlist = map.putIfAbsent(iag.getAddress(), newlist);
			if (oldlist == null)
				oldlist = newlist;
			oldlist.add(item);
		}

		// routeTable0 is written before routeTabel1; each is volatile, so readers never see a
		// half-built list.
		this.routeTable0 = routeTabel0x;
		this.routeTabel1 = routeTabel1x;
	}

	/**
	 * Random identifier in the range 1 to Long.MAX_VALUE - 1 until setASN replaces it.
	 */
	private long asn = new SecureRandom().nextLong(1, Long.MAX_VALUE);

	public IPv6AddressGroup getLocator() {
		return locator;
	}

	public long getASN() {
		return asn;
	}

	public void setASN(long asn) {
		this.asn = asn;
	}

	/**
	 * Rebuilds the tables because route items come from the links, whose routes may depend on the
	 * locator.
	 */
	public void setLocator(IPv6AddressGroup locator) {
		this.locator = locator;
		updateRouteTabel();
	}

	/**
	 * Each insert step does nothing if the header is already present, so forwarded packets keep
	 * the headers they arrived with.
	 */
	public void insertSRHandRoutePacket(IPv6NetworkLink link, IPv6Packet ipp) {
		insertHopByHopHeader(ipp);
		insertSRHeader(ipp);
		routePacket(link, ipp);
	}

	private static final PadNHopByHopTLV pad4 = new PadNHopByHopTLV(4);

	/**
	 * Adds a hop-by-hop header holding a 4-byte PadN and an OAM TLV that records the current hop
	 * limit, a new global UUID and the current NTP64 time, which later hops use for delays and
	 * duplicate checks. Returns false, changing nothing, if the packet already has one.
	 */
	public boolean insertHopByHopHeader(IPv6Packet ipp) {
		if (ipp.getHopByHopHeader() != null) {
			return false;
		}

		IPv6Packet.IPv6HopByHopHeader hbh = new IPv6Packet.IPv6HopByHopHeader();
		hbh.getTlvs().add(pad4);
		UUID pid = KLALBUtils.createGlobalUUID();
		hbh.getTlvs().add(new KLALBOAMHopByHopTLV(0, ipp.getHopLimit(), true, false, true, pid,
				clock.getCurrentTimeNTP64().longValue()));
		// Placed first in the header list, since the hop-by-hop header must directly follow the
		// fixed IPv6 header.
		ipp.getHeaders().add(0, hbh);
		ipp.setHopByHopHeader(hbh);
		return true;
	}

	/**
	 * 若包尚无SRH，则由KLALB路由协议生成段列表并插入
	 * 
	 * @param ipp
	 */
	public boolean insertSRHeader(IPv6Packet ipp) {
		// Without a running KLALB protocol, or when it returns no segments, the packet keeps its
		// original destination and false is returned.
		if (ipp.getSegmentRoutingHeader() != null) {
			return false;
		}
		if (klalbRouteProtol != null) {
			IPv6Packet.IPv6SegmentRoutingHeader segs = klalbRouteProtol.createSegmentList(ipp.getDestinationAddress());

			if (segs == null || segs.getAddresses().isEmpty()) {
				return false;
			}
			ipp.getHeaders().add(segs);
			ipp.setRoutingHeader(segs);
			// The last list element is the first segment to visit, so it becomes the destination.
			ipp.setDestinationAddress(segs.getAddresses().get(segs.getAddresses().size() - 1));
			return true;
		}

		return false;
	}

	/**
	 * routeTable0 is the sorted flat list; routeTabel1 holds the same routes indexed by prefix
	 * length and then network address.
	 */
	private volatile List<RouteItem> routeTable0 = new ArrayList<>();
	private volatile List<Map<IPv6Address, List<RouteItem>>> routeTabel1 = new ArrayList<>(129);

	/**
	 * Created in the constructor and shared with every controlled link through updateRouteTabel.
	 */
	private ReentrantLock congressLock;
	private Condition congressCondition;

	private void routePacket(IPv6Packet iPv6Packet) {
		routePacket(null, iPv6Packet, false);
	}

	private void routePacket(IPv6NetworkLink linkfrom, IPv6Packet iPv6Packet) {
		routePacket(linkfrom, iPv6Packet, false);
	}

	/**
	 * Drops the packet with a time-exceeded reply when its hop limit is already zero or less,
	 * otherwise looks up the destination. When no route matches and the packet carries an SRH, the
	 * current segment is replaced by a new path toward the previous segment before retrying. Every
	 * exception is printed and the packet is dropped.
	 */
	private void routePacket(IPv6NetworkLink linkfrom, IPv6Packet iPv6Packet, boolean reroute) {
		StringBuilder dbg = null;
		try {
			int hop = iPv6Packet.getHopLimit();
			if (hop <= 0) {
				sendTTLExceedPacket(iPv6Packet);
				return;
			}

			IPv6Address dest = iPv6Packet.getDestinationAddress();
			List<RouteItem> searchResult = getTabelByAddress(dest);

			if (searchResult == null || searchResult.isEmpty()) {
				IPv6Packet.IPv6SegmentRoutingHeader srh = iPv6Packet.getSegmentRoutingHeader();
				if (srh == null) {
					return;
				}
				// 段删除
				System.out.println("原SRH：" + srh);

				// Example: addresses [A, B, C] with segmentsLeft 2 means C is the current
				// destination; removing index 2 leaves [A, B] and segmentsLeft 1, so B is the
				// repair target.
				int segmentsLeft = srh.getSegmentsLeft(); // 注意，SRH的当前段索引通常是 segmentsLeft
															// 值，因为它是从列表的末尾倒着数的。

				// 修复后的下一跳地址就是当前段列表的前一个地址。
				if (segmentsLeft > 0) {
					srh.getAddresses().remove(segmentsLeft);
					--segmentsLeft;
				}

				// When segmentsLeft was already 0 nothing was removed and the repair targets the
				// final segment itself.
				IPv6Packet.IPv6SegmentRoutingHeader repairSegments = klalbRouteProtol == null ? null
						: klalbRouteProtol.createSegmentList(srh.getAddresses().get(segmentsLeft));
				if (repairSegments == null || repairSegments.getAddresses().isEmpty()) {
					System.out.println("FRR保护失败");
					return;
				}

				// Index 0 of the repair list is its final target, which is already in the SRH. For
				// example, if createSegmentList returns [B, Y, X], then [Y, X] is inserted after
				// B, giving [A, B, Y, X] with segmentsLeft 1 + 2 = 3, so X becomes the
				// destination.
				repairSegments.getAddresses().remove(0);
				// 拼到当前位置前面
				srh.getAddresses().addAll(segmentsLeft + 1, repairSegments.getAddresses());
				segmentsLeft += repairSegments.getAddresses().size();
				srh.setSegmentsLeft(segmentsLeft);
				iPv6Packet.setDestinationAddress(srh.getAddresses().get(segmentsLeft));
				System.out.println("FRR修复SRH：" + srh);

				// 重新执行查找操作
				List<RouteItem> searchResult2 = getTabelByAddress(iPv6Packet.getDestinationAddress());
				if (searchResult2 == null || searchResult2.isEmpty()) {
					return;
				}
				if (routingLoadBalance(linkfrom, iPv6Packet, reroute, dbg, searchResult2))
					return;
			} else {
				if (routingLoadBalance(linkfrom, iPv6Packet, reroute, dbg, searchResult))
					return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Longest-prefix match: tries lengths 128 down to 0 and returns the first bucket found, or
	 * null. Masking the already masked address again gives the same result as masking the
	 * original, so reusing rk6 is correct. A /0 route matches last.
	 */
	private List<RouteItem> getTabelByAddress(IPv6Address rk6) {
		List<RouteItem> table = null;
		for (int i = 128; i >= 0; --i) {
			rk6 = rk6.maskWith(IPv6Address.createMask(i));
			table = routeTabel1.get(i).get(rk6);
			if (table != null) {
				break;
			}
		}
		return table;
	}

	private boolean routingLoadBalance(IPv6NetworkLink linkfrom, IPv6Packet iPv6Packet, boolean reroute,
			StringBuilder dbg, List<RouteItem> routes) throws IllegalRawDataException, IOException {
		if (routes == null || routes.isEmpty()) {
			return false;
		} else {
			// Retries with the congestion scale growing by 0.1 from 1.0 toward 100.0, about 990
			// passes, so links refused at a tight threshold can be accepted at a looser one. Each
			// failed pass sets the ECN CE mark, and the packet is counted as lost only after every
			// pass fails.
			for (double i = 1.0; i < 100.0; i += 0.1) {
				if (loadBalance(linkfrom, iPv6Packet, reroute, dbg, routes, i)) {
					return true;
				} else {
					iPv6Packet.markCE();
				}
			}
			LosscountAdder.inc(1);
		}
		return false;
	}

	/**
	 * Takes the first route, in table order, whose link is up and, for controlled links, not
	 * congested at the given scale. Returns false when no route qualifies.
	 */
	private boolean loadBalance(IPv6NetworkLink linkfrom, IPv6Packet iPv6Packet, boolean reroute, StringBuilder dbg,
			List<RouteItem> routes, double cscale) throws IllegalRawDataException, IOException {
		for (RouteItem tri : routes) {
			IPv6NetworkLink link = tri.getDestlink();
			// 是否链接可用
			if (!link.isUp()) {
				continue;
			}

			if (link instanceof ControlledIPv6NetworkLink) {
				ControlledIPv6NetworkLink clink = (ControlledIPv6NetworkLink) link;
				if (clink.isCongestion(iPv6Packet, cscale)) {
					continue;
				}
			}

			processPacket(linkfrom, iPv6Packet, tri, reroute);
			return true;
		}
		return false;
	}

	/**
	 * Loopback routes mean the packet is for this node: SRH packets go to endpoint processing, the
	 * rest are delivered locally. Other routes are forwarded at most MAX_REROUTE_COUNT times per
	 * packet object (counter values 0 and 1 pass, 2 stops) and need a hop limit still above zero
	 * after the decrement.
	 */
	private void processPacket(IPv6NetworkLink linkfrom, IPv6Packet iPv6Packet, RouteItem ri, boolean reroute)
			throws IllegalRawDataException, IOException {
		int hop = iPv6Packet.getHopLimit();
		if (ri.getDestlink().isLoopBack()) {
			IPv6Packet.IPv6SegmentRoutingHeader srhh = iPv6Packet.getSegmentRoutingHeader();
			if (srhh != null) {
				processSRv6Packet(linkfrom, iPv6Packet, ri, srhh, iPv6Packet.getHopByHopHeader(), reroute);
			} else {
				sendPacketToRouteItem(iPv6Packet, ri);
			}
		} else {
			if (iPv6Packet.getRerouteCounter().getAndIncrement() >= MAX_REROUTE_COUNT) {
				return;
			}
			// A packet handed back through the reroute callback keeps its hop limit, so the return
			// is not counted as a further hop.
			if (!reroute)
				--hop;
			if (hop > 0) {
				iPv6Packet.setHopLimit(hop);
				sendPacketToRouteItem(iPv6Packet, ri);
			} else {
				sendTTLExceedPacket(iPv6Packet);
			}
		}
	}

	/**
	 * Postcard packets that reach a local route are consumed by this router; everything else is
	 * sent to the route's next hop on its link.
	 */
	private void sendPacketToRouteItem(IPv6Packet iPv6Packet, RouteItem ri) throws IOException {

		if (iPv6Packet.getPayload() instanceof ICMPv6PostcardPacket && ri.getDestlink().isLoopBack()) {
			onPostcardReceive(iPv6Packet);
		} else {
			ri.getDestlink().sendPacket(iPv6Packet, ri.getNexthop());
		}
	}

	/**
	 * Each postcard is given to every KLALB remote link whose route's next hop equals the
	 * postcard's SID exactly; SIDs without a route are skipped.
	 */
	private void onPostcardReceive(IPv6Packet postcards) {
		ICMPv6PostcardPacket postcardsi = (ICMPv6PostcardPacket) postcards.getPayload();
		for (PostcardEntry postcard : postcardsi.getPostcards()) {
			IPv6Address sid = postcard.getSID();
			List<RouteItem> ris = getTabelByAddress(sid);
			if (ris == null) {
				continue;
			}
			for (RouteItem ri : ris) {
				if (ri.getNexthop().equals(sid) && ri.getDestlink() instanceof KLALBRemoteLink) {
					KLALBRemoteLink rem = (KLALBRemoteLink) ri.getDestlink();
					rem.onPostcardReceive(postcard);
				}
			}
		}
	}

	/**
	 * Builds the ICMPv6 hop-limit-exceeded reply lazily on the executor, addressed from this
	 * router's locator to the original sender with a fresh hop limit of 255.
	 */
	private void sendTTLExceedPacket(IPv6Packet iPv6Packet) throws IOException, IllegalRawDataException {
		enqueuePacketSendTask(() -> {
			IPv6Packet icmpv = new IPv6Packet();
			icmpv.setSourceAddress(locator.getAddress());
			icmpv.setDestinationAddress(iPv6Packet.getSourceAddress());
			icmpv.setTrafficClass(iPv6Packet.getTrafficClass());
			icmpv.setVersion(6);
			icmpv.setFlowLabel(0);
			icmpv.setHopLimit(255);
			ICMPv6TimeExceededPacket ipl = ICMPv6TimeExceededPacket.createHopLimitExceeded(iPv6Packet);
			ipl.setParent(icmpv);
			ipl.updateChecksum();
			icmpv.setPayload(ipl);
			return icmpv;
		});
	}

	/**
	 * With segmentsLeft 0 or less the packet has reached its last segment: OAM is recorded if it
	 * came from a KLALB remote link and it is delivered. Otherwise, unless rerouting, segmentsLeft
	 * drops by one and addresses[newSL] becomes the destination, then the packet is routed again.
	 * For example, [A, B, C] with segmentsLeft 2 leaves for B with segmentsLeft 1.
	 */
	private void processSRv6Packet(IPv6NetworkLink linkfrom, IPv6Packet iPv6Packet, RouteItem ri,
			IPv6Packet.IPv6SegmentRoutingHeader srhh, IPv6Packet.IPv6HopByHopHeader iPv6HopByHopHeader,
			boolean reroute) throws IllegalRawDataException, IOException {
		// 到达
		if (srhh.getSegmentsLeft() <= 0) {
			if (iPv6HopByHopHeader != null) {
				int oldSL = srhh.getSegmentsLeft();
				if (linkfrom instanceof KLALBRemoteLink) {
					processKLALBOAM(iPv6Packet, linkfrom.getAddressGroups().get(0).getAddress(),
							((KLALBRemoteLink) linkfrom).getRemoteVaddr().getAddress(), iPv6HopByHopHeader);
				}
			}
			sendPacketToRouteItem(iPv6Packet, ri);
		} else {
			if (!reroute) {
				int oldSL = srhh.getSegmentsLeft();
				if (iPv6HopByHopHeader != null && linkfrom instanceof KLALBRemoteLink) {
					processKLALBOAM(iPv6Packet, linkfrom.getAddressGroups().get(0).getAddress(),
							((KLALBRemoteLink) linkfrom).getRemoteVaddr().getAddress(), iPv6HopByHopHeader);
				}
				int newSL = oldSL - 1;
				srhh.setSegmentsLeft(newSL);
				iPv6Packet.setDestinationAddress(srhh.getAddresses().get(newSL));
			}
			// Only traffic that is not the routing protocol's own reports its source as a hotspot.
			if (klalbRouteProtol != null && iPv6Packet.getPayload().getProtocolNumber() != KLALBRoutingProtocol.DEFAULT_PROTOCOL_NUMBER) {
				klalbRouteProtol.putHotspotAddress(iPv6Packet.getSourceAddress());
			}

			routePacket(linkfrom, iPv6Packet, reroute);
		}
	}

	/**
	 * Reads the OAM TLV and the last passport TLV in the header. It optionally appends a passport
	 * of this hop and sends postcards to the previous hop and to the source. Times are NTP64
	 * values and delays are stored shifted right by 4, so a delta of 160 is stored as 10.
	 */
	private void processKLALBOAM(IPv6Packet iPv6Packet, IPv6Address sourceSID, IPv6Address prevSID,
			IPv6Packet.IPv6HopByHopHeader iPv6HopByHopHeader) {
		KLALBOAMHopByHopTLV oam = null;
		KLALBPassportHopByHopTLV prevEndPassport = null;
		List<IPv6HopByHopTLV> tlvs = iPv6HopByHopHeader.getTlvs();
		for (IPv6HopByHopTLV tlv : tlvs) {
			if (tlv instanceof KLALBOAMHopByHopTLV) {
				oam = (KLALBOAMHopByHopTLV) tlv;
			} else if (tlv instanceof KLALBPassportHopByHopTLV) {
				prevEndPassport = (KLALBPassportHopByHopTLV) tlv;
			}
		}
		if (oam != null) {
			long timentp = clock.getCurrentTimeNTP64().longValue();

			int packetLength = (int) iPv6Packet.getTotalLength();
			long oamt = oam.getTimestamp();
			long delta = timentp - oamt;
			// The previous hop's time is the origin timestamp plus the offset in the latest
			// passport, or the origin timestamp alone when no passport exists.
			long prevhop = oamt;
			if (prevEndPassport != null) {
				prevhop += prevEndPassport.getTimestampOffsetLong();
			}
			// 插入护照
			if (oam.isRecordPassport()) {
				tlvs.add(new KLALBPassportHopByHopTLV(packetLength, (int) (delta >> 4)));
			}

			// Postcard packets never cause postcards, so telemetry does not generate telemetry
			// about itself.
			if (!(iPv6Packet.getPayload() instanceof ICMPv6PostcardPacket)) {
				boolean phop = oam.isPostcardToPreviousHop();
				boolean psrc = oam.isPostcardToSource();

				if (phop) {
					putPostcard(locator.getAddress(), prevSID, sourceSID, oam.getUUID(), prevhop, timentp - prevhop,
							packetLength);
				}
				if (psrc) {
					putPostcard(locator.getAddress(), iPv6Packet.getSourceAddress(), sourceSID, oam.getUUID(), oamt,
							delta, packetLength);
				}
			}
		}
	}

	/**
	 * Wraps one postcard entry in its own ICMPv6 postcard packet and queues it like any locally
	 * generated packet, so it also gets OAM and segment-list headers.
	 */
	private void putPostcard(IPv6Address src, IPv6Address dst, IPv6Address from, UUID uuid, long timeStamp, long delta,
			int packetLength) {
		PostcardEntry pn = new PostcardEntry(from, uuid, timeStamp, (int) (delta >> 4), packetLength);
		enqueuePacketSendTask(() -> {
			IPv6Packet icmpv = new IPv6Packet();
			icmpv.setSourceAddress(src);
			icmpv.setDestinationAddress(dst);
			icmpv.setTrafficClass(0);
			icmpv.setVersion(6);
			icmpv.setFlowLabel(0);
			icmpv.setHopLimit(255);
			ICMPv6PostcardPacket ipl = new ICMPv6PostcardPacket();
			ipl.getPostcards().addAll(List.of(pn));

			ipl.setParent(icmpv);
			ipl.updateChecksum();
			icmpv.setPayload(ipl);
			return icmpv;
		});
	}

	/**
	 * One pool shared by every router instance, with as many workers as available processors,
	 * running on virtual threads.
	 */
	private static HighPerformanceExecutor2 defaultExecutor = new HighPerformanceExecutor2(
			Runtime.getRuntime().availableProcessors(), Thread.ofVirtual().name("SRv6 Routing").factory());

	public static HighPerformanceExecutor2 getDefaultExecutor() {
		return defaultExecutor;
	}

	/**
	 * The executor passes a congestion flag to each task; when set, the packet is CE-marked before
	 * routing. The duration of each task is added to the backplane counters.
	 */
	public void enqueuePacketSendTask(Supplier<IPv6Packet> sendTask) {

		defaultExecutor.executeWithCongestionReport((state) -> {
			try {
				long start = System.nanoTime();
				IPv6Packet packet = sendTask.get();
				if (state) {
					packet.markCE();
				}
				insertSRHandRoutePacket(null, packet);
				long time = System.nanoTime() - start;
				backplaneCount(time, state);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, 20);
	}

	/**
	 * Runs on the caller's thread, so the congestion flag is always false and the packet is never
	 * CE-marked here.
	 */
	public void runPacketSendTask(Supplier<IPv6Packet> sendTask) {
		try {
			boolean state = false;
			long start = System.nanoTime();
			IPv6Packet packet = sendTask.get();
			if (state) {
				packet.markCE();
			}
			insertSRHandRoutePacket(null, packet);
			long time = System.nanoTime() - start;
			backplaneCount(time, state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Duplicates by OAM UUID are dropped before any headers are added or routing happens.
	 */
	public void onReceive(IPv6NetworkLink link, IPv6Packet t) {
		if (unduplicate(t)) {
			insertSRHandRoutePacket(link, t);
		}
	}

	public void enqueuePacketReceiveTask(IPv6NetworkLink link, Supplier<IPv6Packet> pack) {
		defaultExecutor.executeWithCongestionReport((state) -> {
			try {
				long start = System.nanoTime();
				IPv6Packet packet = pack.get();
				if (state) {
					packet.markCE();
				}
				onReceive(link, packet);
				long time = System.nanoTime() - start;
				backplaneCount(time, state);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, 20);
	}

	public void enqueuePacket(IPv6Packet packet) {
		enqueuePacketSendTask(() -> {
			return packet;
		});
	}

	/**
	 * Striped counters filled by packet tasks and read and reset together by
	 * updateBackplaneCounter.
	 */
	private FixedSizeStripedLongCounter timeAdder;
	private FixedSizeStripedLongCounter countAdder;
	private FixedSizeStripedLongCounter ECNcountAdder;
	private FixedSizeStripedLongCounter LosscountAdder;
	private volatile long backplaneTime;
	private volatile double ECNRate;
	private volatile double LossRate;
	private volatile long backplanePPS;
	private volatile long backplanePPSMax;
	private volatile long prevTime;

	private void backplaneCount(long time, boolean ECN) {
		timeAdder.inc(time);
		countAdder.inc(1);
		if (ECN) {
			ECNcountAdder.inc(1);
		}
	}

	private Timer backplaneTimer;

	/**
	 * Runs every 100 ms. Averages and rates change only when packets were counted, while PPS is
	 * always recomputed. Example: 500 packets over 100,000,000 ns gives 500 * 1e9 / 1e8 = 5000
	 * PPS. A lower reading lets the maximum decay: a maximum of 10000 and a reading of 5000 give
	 * (10000 * 999 + 5000) / 1000 = 9995.
	 */
	private void updateBackplaneCounter() {
		long curr = System.nanoTime();
		long totalTime = timeAdder.getAndReset();
		long totalCount = countAdder.getAndReset();
		long ECNCount = ECNcountAdder.getAndReset();
		long LossCount = LosscountAdder.getAndReset();
		if (totalCount != 0) {
			backplaneTime = totalTime / totalCount;
			ECNRate = ((double) ECNCount) / totalCount;
			LossRate = ((double) LossCount) / totalCount;
		}
		backplanePPS = totalCount * 1000000000 / (curr - prevTime);
		if (backplanePPSMax < backplanePPS) {
			backplanePPSMax = backplanePPS;
		} else {
			backplanePPSMax = (backplanePPSMax * 999 + backplanePPS) / 1000;
		}
		prevTime = curr;
	}

	public long getBackplaneTime() {
		return backplaneTime;
	}

	public long getBackplanePPS() {
		return backplanePPS;
	}

	public long getBackplanePPSMax() {
		return backplanePPSMax;
	}

	public double getECNRate() {
		return ECNRate;
	}

	public double getLossRate() {
		return LossRate;
	}

	private TimeoutConcurrentHashMap<Pair<IPv6Address, IPv6Address>, MessageBatcher<PostcardEntry>> postcardBatch;

	/**
	 * Prepares 129 empty prefix maps, the congestion lock, counters and a loopback link owning
	 * both ::1/128 and the host address group, then starts the 100 ms statistics timer. Routes are
	 * not built until updateRouteTabel runs.
	 */
	@SuppressWarnings("unchecked")
	public SRv6Router(IPv6AddressGroup hostAddress, HighAccuracyClock clock) {
		for (int i = 0; i < 129; i++) {
			routeTabel1.add(new HashMap<>(1024, 0.5f));
		}

		// 构造拥塞条件
		congressLock = new ReentrantLock();
		congressCondition = congressLock.newCondition();

		// Postcard batch map given a one-second timeout in nanoseconds.
		postcardBatch = new TimeoutConcurrentHashMap<>(1000000000L);

		timeAdder = KLALBUtils.createCounter();
		countAdder = KLALBUtils.createCounter();
		ECNcountAdder = KLALBUtils.createCounter();
		LosscountAdder = KLALBUtils.createCounter();

		this.backplaneTime = 0;
		this.ECNRate = 0;
		this.LossRate = 0;
		this.backplanePPS = 0;
		this.backplanePPSMax = 0;
		this.prevTime = System.nanoTime();
		this.backplaneTimer = new Timer();
		klalbRouteProtol = null;

		this.locator = hostAddress;
		this.clock = clock;
		this.inLoopBack = new LoopbackIPv6NetworkLink(List.of(new IPv6AddressGroup(IPv6Address.LOOPBACK, 128), hostAddress), this);
		this.linkTabel.add(inLoopBack);
		backplaneTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				updateBackplaneCounter();
			}
		}, 100, 100);
	}

	private IPv6AddressGroup locator;
	private KLALBRoutingProtocol klalbRouteProtol;

	/**
	 * Can be started once per router; a second call throws IllegalStateException. Until it runs,
	 * insertSRHeader adds no segment list and FRR repair fails.
	 */
	public void runKLALBRouteProtocol() {
		if (klalbRouteProtol != null) {
			throw new IllegalStateException("KLALB routing protocol is already running!");
		}
		this.klalbRouteProtol = new KLALBRoutingProtocol(this);
		this.klalbRouteProtol.start();
	}

	public KLALBRoutingProtocol getKlalbRouteProtol() {
		return klalbRouteProtol;
	}

	public LoopbackIPv6NetworkLink getinLoopback() {
		return this.inLoopBack;
	}

	/**
	 * Iterates over an array snapshot of the links and gathers neighbors only from non-loopback
	 * links that are up.
	 */
	public List<Neighbor> getNeighbors(){
		List<Neighbor> result = new ArrayList<>();
		List<IPv6NetworkLink> links = this.getLinkTabel();
		Object[] nls = links.toArray();
		for (int i = 0; i < nls.length; i++) {
			IPv6NetworkLink nl = (IPv6NetworkLink) nls[i];
			if (!nl.isLoopBack() && nl.isUp()) {
				List<Neighbor> neis = nl.getNeighborsInfo();
				for (Neighbor addresses : neis) {
					result.add(addresses);
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike getNeighbors, includes links that are down. Null locators are skipped and the set
	 * removes duplicates.
	 */
	public Set<IPv6AddressGroup> getLocators() {
		Set<IPv6AddressGroup> result = new HashSet<>();
		List<IPv6NetworkLink> links = this.getLinkTabel();
		Object[] nls = links.toArray();
		for (int i = 0; i < nls.length; i++) {
			IPv6NetworkLink nl = (IPv6NetworkLink) nls[i];
			if (!nl.isLoopBack()) {
				List<Neighbor> neis = nl.getNeighborsInfo();
				for (Neighbor addresses : neis) {
					if(addresses.getLocator()!= null)
						result.add(addresses.getLocator());
				}
			}
		}
		return result;
	}
}
