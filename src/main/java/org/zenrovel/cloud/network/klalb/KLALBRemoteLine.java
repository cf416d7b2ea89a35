/*
 * Runs one link to a remote peer, wrapping outgoing IPv6 packets into KLALB packets and unwrapping
 * incoming ones. startIO launches RemoteReceiver, which opens a new packet link (or reuses the
 * given one), attaches traffic counters and a fresh congestion algorithm, starts the
 * RerouteChecker and RemoteSender threads, then reads packets and dispatches each by type on a
 * shared executor. Outgoing IPv6 packets are accepted only after the first VADDR packet sets
 * monitor state 2. Sequenced packets are held in sendMap until an ACK TLV or the RTO releases
 * their window share. When a connection ends, pending packets go to rerouteConsumer and the
 * receiver waits a reliability-based cooling time before reconnecting.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StreamCorruptedException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.zenrovel.cloud.clock.AdjustedNanoClock;
import org.zenrovel.cloud.clock.ReliabilityBackoffTimeClock;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.NetworkPacket;
import org.zenrovel.cloud.network.SpeedLimiter;
import org.zenrovel.cloud.network.ThreadTool;
import org.zenrovel.cloud.network.congress.CongressAlgorithm;
import org.zenrovel.cloud.network.congress.VegasCongressAlgorithm;
import org.zenrovel.cloud.network.ipv6.IPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.ipv6.Inet6AddressGroup;
import org.zenrovel.cloud.network.ipv6.Neighbor;
import org.zenrovel.cloud.network.ipv6.RouteItem;
import org.zenrovel.cloud.network.monitor.QueueingMonitorDataImpl;
import org.zenrovel.cloud.network.perf.TESTNPacket;
import org.zenrovel.cloud.network.srv6.ACKSEQSSegmentRoutingTLV;
import org.zenrovel.cloud.network.srv6.IPv6SegmentRoutingTLV;
import org.zenrovel.cloud.network.srv6.SEQSSegmentRoutingTLV;
import org.zenrovel.cloud.network.te.BandwidthDistributer;
import org.zenrovel.concurrent.HighPerformanceExecutor;
import org.zenrovel.io.KNEChannels;

//单条连接,内部完成IPv6协议包装与解包
public class KLALBRemoteLine implements IPv6NetworkLink, Comparable<KLALBRemoteLine> {
	/**
	 * Added to each packet length whenever window is charged or released; every add and subtract
	 * path uses the same amount, so sendmapWindowUsed can return to zero.
	 */
	private static final int HEADER_CALIBRATE = 40;
	private static final boolean debug = false;
	private static final boolean showpacket = false;
	/**
	 * Supplies the park time between reconnect attempts, computed from the monitor's reliability.
	 */
	private ReliabilityBackoffTimeClock coll = new ReliabilityBackoffTimeClock();
	private volatile boolean closed = false;
	private volatile Supplier<Inet6AddressGroup> localVaddrSupplier;
	public KLALBController getKlalbController() {
		return klalbController;
	}

	/**
	 * When both the controller and the remote vaddr are known, adjnc switches to the controller's
	 * clock for that vaddr; otherwise the private clock stays. Case 8 in the receiver makes the
	 * same switch when the vaddr arrives later.
	 */
	public void setKlalbController(KLALBController klalbController) {
		this.klalbController = klalbController;
		if(klalbController!=null&&remoteVaddr!=null) {
			adjnc = klalbController.getAdjustedClockByVaddr(remoteVaddr.getAddress());
		}
	}

	private volatile KLALBController klalbController;
	public Supplier<Inet6AddressGroup> getLocalVaddrSupplier() {
		return localVaddrSupplier;
	}

	public void setLocalVaddrSupplier(Supplier<Inet6AddressGroup> localVaddrSupplier) {
		this.localVaddrSupplier = localVaddrSupplier;
	}

	private volatile Inet6AddressGroup remoteVaddr;
	
	public Inet6AddressGroup getRemoteVaddr() {
		return remoteVaddr;
	}
	/**
	 * Offset estimator used by PONG handling; its lock keeps calibrate and the delta corrections
	 * together as one step.
	 */
	private volatile AdjustedNanoClock adjnc = new AdjustedNanoClock();
	/**
	 * Polls every 1 ms until a VADDR packet sets remoteVaddr. The timeout is in milliseconds and
	 * converted to nanoseconds, so 500 gives roughly 500 polls before SocketTimeoutException. An
	 * interrupt is printed and polling continues.
	 */
	public void waitForRemoteVaddrAvaliable(long timeout) throws SocketTimeoutException {
		long s = System.nanoTime();
		do{
			if(remoteVaddr!=null) {
				return;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}while(System.nanoTime()-s <=timeout*1000000L);
		throw new SocketTimeoutException();
	}

	private QueueingMonitorDataImpl monitor;
	private volatile KLALBPacketLink kplink;
	private MultipurposeSocketAddress bindAddress;
	private MultipurposeSocketAddress socketAddress;
	private Thread lthd;
	private Inet6AddressGroup addressGroup;
	private Inet6AddressGroup peerAddress;
	PrintStream pw;

	public QueueingMonitorDataImpl getMonitor() {
		return monitor;
	}


	@Override
	public String toString() {
		// Relies on monitor being non-null, which every constructor chain ensures.
		return new StringBuilder().append(remoteVaddr).append("\t").append(monitor.toString()).toString();
	}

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
	@Override
	public Inet6AddressGroup getAddressGroup() {
		return addressGroup;
	}

	public Inet6AddressGroup getPeerAddress() {
		return peerAddress;
	}
	/**
	 * Constructors taking a socket address let the receiver build a new link on each reconnect.
	 * Those taking a KLALBPacketLink leave socketAddress null, so the line closes for good once
	 * that link closes.
	 */
	public KLALBRemoteLine(MultipurposeSocketAddress mpa, Inet6AddressGroup address) {
		this(mpa,address,new QueueingMonitorDataImpl());
	}

	public KLALBRemoteLine(MultipurposeSocketAddress mpa, Inet6AddressGroup address, QueueingMonitorDataImpl monitor) {
		this(mpa,null,address,monitor);
	}

	public KLALBRemoteLine(KLALBPacketLink kpl, Inet6AddressGroup address) {
		this(kpl, address, new QueueingMonitorDataImpl());
	}

	/**
	 * kpl must be non-null because its toString becomes the monitor name.
	 */
	public KLALBRemoteLine(KLALBPacketLink kpl, Inet6AddressGroup address, QueueingMonitorDataImpl monitor) {
		kplink = kpl;
		this.addressGroup = address;
		this.monitor = monitor;
		monitor.setName(kpl.toString());
	}

	/**
	 * The monitor name is "bind→remote", or "→remote" when no bind address is given; it later
	 * names the CSV log and the route table entries.
	 */
	public KLALBRemoteLine(MultipurposeSocketAddress mpa, MultipurposeSocketAddress bindaddr, Inet6AddressGroup address,
			QueueingMonitorDataImpl monitor) {
		socketAddress = mpa;
		bindAddress = bindaddr;
		addressGroup = address;
		this.monitor = monitor;
		if(bindaddr==null) {
			monitor.setName(new StringBuilder().append("→").append(mpa.toString()).toString());
		}else {
			monitor.setName(new StringBuilder().append(bindaddr.toString()).append("→").append(mpa.toString()).toString());
		}
	}

	public KLALBRemoteLine(MultipurposeSocketAddress mpa, MultipurposeSocketAddress bindaddr, Inet6AddressGroup address) {
		this(mpa, bindaddr, address, new QueueingMonitorDataImpl());
	}

	public KLALBRemoteLine(MultipurposeSocketAddress mpa, MultipurposeSocketAddress bind) {
		this(mpa, bind,null);
	}

	public KLALBRemoteLine(MultipurposeSocketAddress mpa) {
		this(mpa,(Inet6AddressGroup) null);
	}

	public KLALBRemoteLine(KLALBPacketLink link) {
		this(link,(Inet6AddressGroup)null);
	}

	private boolean flag = false;
	/**
	 * Runs at most once per instance because of flag. It appends a CSV row of monitor values every
	 * 100 ms to logs/<name>.csv, with ':' in the name swapped for a fullwidth colon. The header is
	 * written only when the file is still empty. The writer thread closes the stream after the
	 * line closes. It is called only when debug is true.
	 */
	private void startRecord() {
		if(flag)return;
		flag = true;
		try {
			File fl = new File("logs");
			if(!fl.exists()) {
				fl.mkdirs();
			}
			File fx = new File(fl,new StringBuilder().append(getMonitor().getName().replace(':','：')).append(".csv").toString());
			pw = new PrintStream(new FileOutputStream(fx, true));
			if(fx.length()<=0) {
				pw.println("时间,状态,上传速度,下载速度,上传延迟,下载延迟,往返延迟,抖动");
			}
			ThreadTool.makeVDaemonThreadIfSupport("BigData Record", ()->{
				while(!closed) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					pw.println(new StringBuilder().append(System.currentTimeMillis()).append(",").append(monitor.getState()).append(",").append
							(monitor.getOutSpeed()).append(",").append(monitor.getInSpeed())
							.append(",").append(monitor.getOutDelay()).append(",").append(monitor.getInDelay())
							.append(",").append(monitor.getLatency())
							.append(",").append(monitor.getTotalJitter()).toString());
				}
				pw.close();
			}).start();;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initial rate and burst; the congestion algorithm later resets both through the speed control
	 * consumer. isReachSpeedLimit asks this limiter.
	 */
	private SpeedLimiter congress = new SpeedLimiter(1024*256,1000*20000L);
	private volatile CongressAlgorithm algorithm;
	/**
	 * Runs about every 1 ms until the link or line closes. It removes sendMap entries older than
	 * the algorithm's RTO and releases their window share. Promise packets are demoted one
	 * priority level and rerouted, and other expired packets are dropped. It also forgets received
	 * UUIDs older than 10 s and flushes pending ACKs when the ACK interval has passed.
	 */
	private class RerouteChecker implements Runnable {
		@Override
		public void run() {
			Thread.currentThread().setPriority(6);
			while (!kplink.isClosed() && !closed) {
				final Collection<SendItem> vals = sendMap.values();
				Iterator<SendItem> iterator = vals.iterator();
				while (iterator.hasNext()) {
					SendItem sitm = iterator.next();
					// Both sides are in nanoseconds, so the RTO must be in nanoseconds too.
					if (System.nanoTime() - sitm.getSendtime() > algorithm.getRTO()) {
						iterator.remove();
						long newWindow = sendmapWindowUsed.addAndGet((int) -(sitm.getPacketLength() + HEADER_CALIBRATE));
						algorithm.setCurrentWindowUsed(newWindow);
						if (sitm.getPacket().isPromise()) {
							IPv6Packet pktr = sitm.getPacket();
							pktr.setPriority(pktr.getPriority() - 1);
							rerouteConsumer.accept(pktr);
						}
					}
				}
				Iterator<Map.Entry<UUID, Long>> iterator1 = recvedUIDMap.entrySet().iterator();
				while (iterator1.hasNext()) {
					Map.Entry<UUID, Long> sendItem = iterator1.next();
					if (System.nanoTime() - sendItem.getValue() > 1000000000L * 10) {
						iterator1.remove();
					}
				}
				if (checkACKTime()) {
					sendALLIPv6ACK();
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Stores its thread in tlock so producers and PONG handling can unpark it. The handshake sends
	 * each address request and announcement twice. Each loop pass does one job, in this order: the
	 * idle ping every 100 ms, then a control packet, then a data buffer. With nothing to do it
	 * parks 10 ms. Closing the link on exit also ends the receiver's read loop.
	 */
	private class RemoteSender implements Runnable {
		@Override
		public void run() {
			tlock = Thread.currentThread();
			try {
				writeKLALBPacketToKPL(new ADDRREQPacket());
				writeKLALBPacketToKPL(new ADDRREQPacket());
				if(addressGroup!=null) {
					writeKLALBPacketToKPL(new ADDRPacket(addressGroup));
					writeKLALBPacketToKPL(new ADDRPacket(addressGroup));
				}
				writeKLALBPacketToKPL(new VADDRREQPacket());
				writeKLALBPacketToKPL(new VADDRREQPacket());
				// localVaddrSupplier is read without a null check, so it must be set before
				// startIO.
				writeKLALBPacketToKPL(new VADDRPacket(localVaddrSupplier.get()));
				writeKLALBPacketToKPL(new VADDRPacket(localVaddrSupplier.get()));
				flushKPL();
				ByteBuffer[] kpp = new ByteBuffer[10];
				boolean haskpp = false;
				int kppslen = 0;
				while(!kplink.isClosed()&&!closed) {
					// Every 200 ms sends the averaged speeds; the peer feeds the reported down
					// speed into its algorithm (case 2).
					if(checkBandwidthReportTime()) {
						sendIPacket(new BWINFPacket(monitor.getOutSpeedAvg(), monitor.getInSpeedAvg()));
					}
					// checkPingTimeSleep and checkPingTime share time, so the 1 ms ping sent after
					// data also resets this 100 ms idle timer. While the peer's vaddr or address
					// is unknown, the request is repeated with each idle ping.
					if(checkPingTimeSleep()) {
						writeKLALBPacketToKPL(new PINGPacket(System.nanoTime()));
						if(remoteVaddr==null) {
							writeKLALBPacketToKPL(new VADDRREQPacket());
						}
						if(peerAddress==null) {
							writeKLALBPacketToKPL(new ADDRREQPacket());
						}
						continue;
					}
					// Control packets are written directly and always go before any data buffer.
					// sendPacket has already serialized the data buffers.
					KLALBPacket kpip = IsendDequeList.poll();
					if(kpip != null) {
						writeKLALBPacketToKPL(kpip);
						continue;
					}
					ByteBuffer tkpp = sendDequeList.poll();
					if(tkpp != null) {
						kplink.writePacket(tkpp);
						// Under steady traffic this sends a ping at most every 1 ms, keeping delay
						// figures current.
						if(checkPingTime()) {
							writeKLALBPacketToKPL(new PINGPacket(System.nanoTime()));
						}
						haskpp = false;
						continue;
					}
					// Returns early when sendPacket, sendIPacket or a PONG unparks tlock.
					LockSupport.parkNanos(10000000);//10ms
					continue;
				}
			}catch (StreamCorruptedException sce) {
				sce.printStackTrace();
			}
			catch (IOException|UnresolvedAddressException e) {
			}finally {
				try {
					kplink.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Each pass of the outer loop is one connection lifetime: setup, read loop, cleanup, then the
	 * cooling wait.
	 */
	private class RemoteReceiver implements Runnable {
	
		@Override
		public void run() {
			while(true){
				try {
					monitor.setState(1);
					// A line built on a given link cannot reconnect, so once that link is closed
					// the line closes and the thread ends.
					if (socketAddress == null) {
						if(kplink.isClosed()) {
							close();
							return;//克隆连接不能使用这个线程进行连接重连接
						}
						if(addressGroup==null) {
							// 16 random bytes, with bytes 0–3 and 14–15 overwritten by fixed
							// values, so only the middle is random. The result is used as a /112
							// local group.
							byte[]addr = new byte[16];
							SecureRandom scr = new SecureRandom();
							scr.nextBytes(addr);
							addr[0] = 0x24;
							addr[1] = (byte) (0x86&0xff);
							addr[2] = 0;
							addr[3] = 2;
							addr[14] = 0;
							addr[15] = 1;
							Inet6Address i6a = (Inet6Address) Inet6Address.getByAddress(addr);
							addressGroup = new Inet6AddressGroup(i6a, 112);
						}
					} else {
						// A brand-new link on every pass; the previous one was closed in finally.
						kplink = KLALBUtils.createKLALBPacketLink(bindAddress, socketAddress,false);
					}
					AtomicLong[] als;
					// With a controller, the link updates both this line's monitor and the
					// controller's aggregate monitor; without one, only this line's monitor.
					if(klalbController != null) {
						als = new AtomicLong[] {monitor.getInTrafficAL(), klalbController.getLinkMonitor().getInTrafficAL()};
						kplink.setInputTrafficCounters(als);
						als = new AtomicLong[] {monitor.getOutTrafficAL(), klalbController.getLinkMonitor().getOutTrafficAL()};
						kplink.setOutputTrafficCounters(als);
						als = new AtomicLong[] {monitor.getInPacketCounterAL(), klalbController.getLinkMonitor().getInPacketCounterAL()};
						kplink.setInputPacketsCounters(als);
						als = new AtomicLong[] {monitor.getOutPacketCounterAL(), klalbController.getLinkMonitor().getOutPacketCounterAL()};
						kplink.setOutputPacketsCounters(als);
					}else {
						als = new AtomicLong[] {monitor.getInTrafficAL()};
						kplink.setInputTrafficCounters(als);
						als = new AtomicLong[] {monitor.getOutTrafficAL()};
						kplink.setOutputTrafficCounters(als);
						als = new AtomicLong[] {monitor.getInPacketCounterAL()};
						kplink.setInputPacketsCounters(als);
						als = new AtomicLong[] {monitor.getOutPacketCounterAL()};
						kplink.setOutputPacketsCounters(als);
					}
					// The first read may wait 20 s; after any packet arrives the timeout drops to
					// 3 s.
					kplink.setSoTimeout(20000);
					if (debug) {
						startRecord();
					}
					// Each connection gets a fresh algorithm. Speed decisions reset the congress
					// limiter, and window decisions set windowlimit, which isCongress reads.
					algorithm = new VegasCongressAlgorithm();
					algorithm.setSpeedControlConsumer((speed,bursttime)->{
						congress.setLimitspeed(speed);
						congress.setBrustTime(bursttime);
					});
					algorithm.setWindowControlConsumer(sendwindow->windowlimit = sendwindow);
					algorithm.reset();
					// The timer and sender are started again for each connection; both loops end
					// once this connection's link closes.
					Thread timer = ThreadTool.makeVDaemonThread("重路由计时器线程", new RerouteChecker());//这是检测队列中的超时包
					timer.start();

					Thread t = ThreadTool.makeVDaemonThreadIfSupport("远程发送线程",new RemoteSender());
					t.start();
					// Lets only the first VADDR packet of this connection move the state to 2.
					AtomicBoolean fst = new AtomicBoolean(true);
					long stime = 5000000000L;
					while(!kplink.isClosed()&&!closed) {
						ByteBuffer kppb = kplink.readPacket();
						kplink.setSoTimeout(3000);
						// A null read ends the connection and leads to the cleanup in finally.
						if(kppb == null)break;
						
						// Each packet is decoded and handled on a shared executor, so handlers may
						// overlap and finish out of order; the shared state they touch is
						// concurrent or volatile.
						HighPerformanceExecutor.defaultExecutor2.execute(new Runnable() {
							@Override
							public void run() {
								KLALBPacket kpp = null;
								try {
									kpp = KLALBPacket.readKLALBPacketFromChannel(KNEChannels.newReadableChannel(kppb));
								} catch (IOException e2) {
									e2.printStackTrace();
								}
								if(kpp == null) {
									return;//关闭连接，套接字已经关闭或者读取超时，结束线程
								}
								debugShowPacket("RX",kpp);
								switch(kpp.getType()) {
								case 0://PingPong包
									// The PONG carries the ping's send time, our receive time and
									// our send time, so the pinger can split the round trip.
									sendIPacket(new PONGPacket(((PINGPacket)kpp).getTime(),kpp.getRcvtime(),System.nanoTime()));
									break;
								case 1:
									// Example: ping sent at local 100, received at remote 1050,
									// PONG sent at remote 1060, received at local 130. ul =
									// 130−100−10 = 20, and the offset sample is 1060+10−130 = 940.
									// If delta ends at 940, send delay = 950−940 = 10 and receive
									// delay = −930+940 = 10. If delta were 955, send delay = −5
									// and receive delay = 25. Delta is then moved by −5 to 950,
									// which gives 0 and 20.
									PONGPacket png = (PONGPacket) kpp;
									long ul = png.getRcvtime()-png.getTimepingsnd()-(png.getTimepongsnd() - png.getTimepingrcv());
									long DsndDelayFactor0 = png.getTimepingrcv()-png.getTimepingsnd();
									long DrcvDelayFactor0 = png.getRcvtime()-png.getTimepongsnd();
									AdjustedNanoClock adjc = adjnc;
									long DsndDelayFactor;
									long DrcvDelayFactor;
									adjc.getLock().lock();
									try {
										adjc.calibrate(png.getTimepongsnd()+ul/2-png.getRcvtime(), ul/2);
										DsndDelayFactor = (DsndDelayFactor0-adjc.getDelta());
										DrcvDelayFactor = (DrcvDelayFactor0+adjc.getDelta());
										if(DsndDelayFactor<0) {
											if(DrcvDelayFactor>=0) {
												adjc.setDelta(adjc.getDelta()+DsndDelayFactor);
												DsndDelayFactor = (DsndDelayFactor0-adjc.getDelta());
												DrcvDelayFactor = (DrcvDelayFactor0+adjc.getDelta());
											}
										}else {
											if(DrcvDelayFactor<0) {
												adjc.setDelta(adjc.getDelta()-DrcvDelayFactor);
												DsndDelayFactor = (DsndDelayFactor0-adjc.getDelta());
												DrcvDelayFactor = (DrcvDelayFactor0+adjc.getDelta());
											}
										}
									}finally {
										adjc.getLock().unlock();
									}
									// Samples where both directions stay negative are not
									// recorded.
									if(DsndDelayFactor>=0&&DrcvDelayFactor>=0)
									{
										monitor.setOutDelay(DsndDelayFactor);
										monitor.setInDelay(DrcvDelayFactor);
										monitor.setRecentPingNanoTime(png.getTimepingsnd());
									}
									LockSupport.unpark(tlock);
									break;
								case 2:
									BWINFPacket bwi = (BWINFPacket)kpp;
									// The peer's reported down speed is how fast our traffic
									// reaches it, and that figure becomes the bandwidth estimate.
									algorithm.setCurrentBandwidth(bwi.getDownSpeed());
									break;
								case 8:
									VADDRPacket vdrc = (VADDRPacket)kpp;
									Inet6AddressGroup vdr = vdrc.getVaddr();
									// Once remoteVaddr is set, waitForRemoteVaddrAvaliable
									// returns. The first VADDR also sets state 2, which lets
									// sendPacket(IPv6Packet) send instead of rerouting.
									remoteVaddr = vdr;
									sendIPacket(new VADDRACKPacket());
									if(klalbController!=null) {
										adjnc = klalbController.getAdjustedClockByVaddr(remoteVaddr.getAddress());
									}
									if(fst.compareAndSet(true, false)) {
										monitor.setState(2);
									}
									break;
								case 11:
								case 12:
									break;
								case 13:
									// Type 13 is answered with our local vaddr.
									sendIPacket(new VADDRPacket(localVaddrSupplier.get()));
									break;
								case 14:
									// SEQS TLVs mark a packet that needs acknowledgement; the loop
									// does not stop, so the last one wins. ACKSEQ TLVs are removed
									// from the header. Each matching sendMap entry releases its
									// window share and reports its RTT to the algorithm.
									IPv6OverKLALBPacket ivk = (IPv6OverKLALBPacket)kpp;
									IPv6Packet iv6 = ivk.getIPv6Packet();
									ivk.putTimePassport("unpacked");
									ivk.printPassport();
									iv6.putTimePassport("unpackFromLink");
									IPSequence val = null;
									IPv6Packet.IPv6SegmentRoutingHeader srh = iv6.getSRHHeader();
									if (srh != null) {
										List<IPv6SegmentRoutingTLV> l = srh.getTlvs();
										all: for (int i = 0; i < l.size(); i++) {
											IPv6SegmentRoutingTLV tlv = l.get(i);
											if (tlv instanceof SEQSSegmentRoutingTLV) {
												SEQSSegmentRoutingTLV seqs = (SEQSSegmentRoutingTLV) tlv;
												val = new IPSequence(seqs.getUUID(), seqs.isPromise());
											} else if (tlv instanceof ACKSEQSSegmentRoutingTLV) {
												ACKSEQSSegmentRoutingTLV aseq = (ACKSEQSSegmentRoutingTLV) tlv;
												l.remove(i);
												// Decrementing after the remove keeps the TLV that
												// moves into index i from being skipped.
												i--;
												SendItem ipv6;
												if ((ipv6 = sendMap.remove(aseq.getIPSequence())) != null) {
													long newWindow = sendmapWindowUsed.addAndGet((int) -(ipv6.getPacketLength() + HEADER_CALIBRATE));
													algorithm.setCurrentWindowUsed(newWindow);
													long RTTC = System.nanoTime() - ipv6.getSendtime();
													algorithm.putAck(ipv6.getPacketLength(), RTTC, false);
												}
											}
										}
									}
									if(val != null) {
										ackIDs.add(val);
									}
									// ACKs flush when the interval has passed or 20 are pending,
									// which is the most one ACK packet carries.
									if(checkACKTime() || ackIDs.size()>=20) {
										sendALLIPv6ACK();
									}
									// Packets with an empty payload only carry ACKs and are not
									// passed on.
									if(ipv6con!=null&&!(iv6.getPayload() instanceof IPv6Packet.IPv6EmptyPayload)) {
										if(val != null) {
											ipv6con.accept(iv6);//投放IPv6报文
										}else {
											ipv6con.accept(iv6);
										}
									}
									break;
								case 15:
									peerAddress=((ADDRPacket)kpp).getAddr();
									// Without a local group, one is derived from the peer's
									// address by setting the last byte to 2, with the same prefix
									// length. A peer using the random group above ends in
									// 0x00,0x01, so this side ends in 0x00,0x02.
									if(addressGroup==null) {
										byte[]ab1 = peerAddress.getAddress().getAddress();
										ab1[15] = 2;
										Inet6AddressGroup ardg2 = null;
										try {
											ardg2 = new Inet6AddressGroup((Inet6Address) InetAddress.getByAddress(ab1),peerAddress.getPrefixLength());
										} catch (UnknownHostException e2) {
											e2.printStackTrace();
										}
										if(ardg2 != null) {
											addressGroup = ardg2;
										}
									}
									break;
								case 16:
									// Type 16 is answered with our address only once one is known.
									if(addressGroup!=null) {
										sendIPacket(new ADDRPacket(addressGroup));
									}
									break;
								default:
									// All other types go to the external receiver, if one is set.
									if(rec!=null)
										rec.accept(kpp);
									break;
								}
							}
						});
					}
				} catch (StreamCorruptedException sce) {
					sce.printStackTrace();
				} catch (IOException | UnresolvedAddressException e) {
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Every unacknowledged packet is rerouted, promise or not, and the window
					// resets to zero. rerouteConsumer is called here without a null check, so it
					// must be set before any connection ends.
					monitor.setState(0);
					pressure = false;
					try {
						if (kplink != null)
							kplink.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					final Collection<SendItem> vals = sendMap.values();
					SendItem[] packs = vals.toArray(new SendItem[0]);
					for (SendItem iPv6Packet : packs) {
						rerouteConsumer.accept(iPv6Packet.getPacket());
					}
					sendMap.clear();
					sendmapWindowUsed.set(0);
				}
				if(closed)return;
				// Stored so reconnectImmediately can cut the cooling park short.
				lthd = Thread.currentThread();
				LockSupport.parkNanos(coll.getCoolingTime(monitor.getReliability()));
			}
		}
	}
	protected void startIO() {
		ThreadTool.makeVDaemonThreadIfSupport("远程接收线程",new RemoteReceiver()).start();
	}

	/**
	 * Sequences received and still waiting to be acknowledged to the peer.
	 */
	private ConcurrentLinkedQueue<IPSequence> ackIDs = new ConcurrentLinkedQueue<>();
	private volatile long prevAckTime = System.nanoTime();
	private volatile long ackInterval = 500000L;//0.5ms
	/**
	 * True at most once per 0.5 ms; each true result restarts the interval.
	 */
	private boolean checkACKTime() {
		long cu = System.nanoTime();
		if(cu-prevAckTime > ackInterval) {
			prevAckTime = cu;
			return true;
		}
		return false;
	}
	/**
	 * Needs peerAddress as the ACK destination. It sends batches of up to 20 until the queue is
	 * empty: 45 pending gives 20, 20, 5, then 0 stops the loop.
	 */
	private void sendALLIPv6ACK() {
		if(peerAddress==null)return;
		int rez;
		do {
			rez = sendIPv6ACK();
		}while(rez>0);
	}
	
	/**
	 * Builds an IPv6 packet with an empty payload and an SRH that carries ACK TLVs and the peer as
	 * its segment. It goes through the control queue, ahead of data. addressGroup must be non-null
	 * here.
	 */
	private int sendIPv6ACK() {
		IPv6Packet.IPv6SegmentRoutingHeader srh2 = new IPv6Packet.IPv6SegmentRoutingHeader();
		int adds = addACKSEQToSRH(srh2, 20);
		if(adds<=0)return adds;
		IPv6Packet ipv = new IPv6Packet();
		ipv.setVersion(6);
		ipv.setTrafficClass(0);//排除第一个参数ECN后的值
		ipv.setFlowLabel(0);
		ipv.setHopLimit(255);//255
		ipv.setSourceAddress(addressGroup.getAddress());
		ipv.setDestinationAddress(peerAddress.getAddress());
		ipv.setPriority(0); //ACK报文为最高优先级
		ipv.enableECN();//默认支持ECN
		srh2.getAddresses().add(peerAddress.getAddress());//反向设置SERVICE目标
		ipv.getHeaders().add(srh2);
		ipv.setPayload(new IPv6Packet.IPv6EmptyPayload());
		sendIPacket(new IPv6OverKLALBPacket(ipv));
		return adds;
	}
	
	/**
	 * Returns how many ACKs were added. When the queue runs dry, prevAckTime resets, which delays
	 * the next timed flush.
	 */
	private int addACKSEQToSRH(IPv6Packet.IPv6SegmentRoutingHeader srh, int maxAckCount) {
		int i = 0;
		for (; i < maxAckCount; i++) {// ACK ACK 数据头
			IPSequence ackid = ackIDs.poll();
			if (ackid == null) {
				prevAckTime = System.nanoTime();
				break;
			} else {
				srh.getTlvs().add(new ACKSEQSSegmentRoutingTLV(ackid, ackid.isPromise()));
			}
		}
		return i;
	}
	private void flushKPL() throws IOException {
		kplink.flush();
	}
	private KLALBPacket readKLALBPacketFromKPL() throws IOException {
		KLALBPacket packet = kplink.readKLALBPacket();
		debugShowPacket("RX",packet);
		if(packet != null) {
			packet.putTimePassport("received");
		}
		return packet;
	}
	/**
	 * Called only from the sender thread, which keeps writes to the link on one thread.
	 */
	private void writeKLALBPacketToKPL(KLALBPacket packet) throws IOException {
		if(packet instanceof TESTNPacket) {
			System.err.println(packet);
		}
		kplink.writeKLALBPacket(packet);
		packet.putTimePassport("sended");
		packet.printPassport();
		debugShowPacket("TX",packet);
	}
	private void debugShowPacket(String dir,KLALBPacket packet) {
		if(!debug)return;
		StringBuilder sb = new StringBuilder();
		sb.append(this).append(" ");
		sb.append(dir).append(" ");
		sb.append(packet).append(" ");
		if(packet instanceof IPv6OverKLALBPacket) {
			sb.append("[").append(((IPv6OverKLALBPacket)packet).getIPv6Packet()).append("]");
		}
		if(showpacket) {
			System.out.println(sb);
		}
	}
	/**
	 * Setting closed stops every loop, including the reconnect loop; closing the link wakes the
	 * blocked read.
	 */
	public void close() {
		closed = true;
		monitor.setState(0);
		pressure = false;
		try {
			if (kplink != null)
				kplink.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public boolean isClosed() {
		return closed;
	}
	/**
	 * Shared by both ping checks, so either one firing resets the other's interval.
	 */
	private volatile long time = System.nanoTime();
	private volatile long pingInterval = 1000000L;// 1毫秒
	private volatile long pingIntervalSleep = 100000000L;//100毫秒
	private boolean checkPingTime() {
		long cu = System.nanoTime();
		if(cu-time > pingInterval) {
			time = cu;
			return true;
		}
		return false;
	}
	private boolean checkPingTimeSleep() {
		long cu = System.nanoTime();
		if(cu-time > pingIntervalSleep) {
			time = cu;
			return true;
		}
		return false;
	}
	private volatile long bwtime = System.nanoTime();
	private volatile long bwpingInterval = 10000000L;// 10毫秒
	private volatile long bwpingIntervalSleep = 200000000L;//200毫秒
	private volatile Consumer<KLALBPacket> rec;
	private volatile Thread tlock;
	private boolean checkBandwidthReportTime() {
		long cu = System.nanoTime();
		if(cu-bwtime > bwpingIntervalSleep) {
			bwtime = cu;
			return true;
		}
		return false;
	}
	/**
	 * Control packets in FIFO order; they are always drained before sendDequeList.
	 */
	private ConcurrentLinkedQueue<KLALBPacket> IsendDequeList = new ConcurrentLinkedQueue<>();
	/**
	 * ByteBuffer's natural ordering compares remaining bytes lexicographically, so data buffers
	 * leave in order of their serialized content.
	 */
	private PriorityBlockingQueue<ByteBuffer> sendDequeList = new PriorityBlockingQueue<>();
	private volatile long predictTime;
	public PriorityBlockingQueue<ByteBuffer> getQueue(){
		return sendDequeList;
	}
	
	/**
	 * Serializes into a native buffer of exactly getLength bytes. If the written size differs, the
	 * packet is dropped and both lengths are printed. Otherwise the buffer is queued and the
	 * sender is woken.
	 */
	protected void sendPacket(KLALBPacket blk) {
		debugShowPacket("TX",blk);
		blk.markJoinqueuetime();
		long length = blk.getLength();
		ByteBuffer buf = NetworkPacket.bufferAllocator.allocateNative((int) length);//输出位置已经在最后
		try {
			KLALBPacket.writeKLALBPacketToChannel(KNEChannels.newWritableChannel(buf), blk);
			buf.flip();
			if(length != buf.limit())throw new Exception();
			sendDequeList.add(buf);
			LockSupport.unpark(tlock);
		}catch(Exception e) {
			System.out.println(new StringBuilder().append(blk.getLength()).append(" ").append(length).toString());
			e.printStackTrace();
		}
	}
	private void sendIPacket(KLALBPacket blk) {
		IsendDequeList.add(blk);
		LockSupport.unpark(tlock);
	}
	public void setPacketReceiver( Consumer<KLALBPacket> rec) {
		this.rec = rec;
	}

	/**
	 * Snapshots the current out delay. compareTo reads only this snapshot, so lines keep a stable
	 * order during a sort, with the smallest delay first.
	 */
	public void runPredict() {
		predictTime = monitor.getOutDelay();
	}

	@Override
	public int compareTo(KLALBRemoteLine o2) {
		long t1 = predictTime;
		long t2 = o2.predictTime;
		if(t1>t2) {
			return 1;
		}else if(t1<t2){
			return -1;
		}else {
			return 0;
		}
	}

	/**
	 * Has no effect before the first disconnect, because lthd is still null.
	 */
	public void reconnectImmediately() {
		if(lthd!=null) {
			LockSupport.unpark(lthd);
		}
	}

	/**
	 * Closes only the link, so a socket-address line reconnects after its cooling time.
	 */
	public void dislink() {
		if(kplink!=null) {
			try {
			kplink.close();
			} catch (IOException e) {
			}
		}
	}

	private static final TESTNPacket testPacket = new TESTNPacket(60000);

	private volatile boolean pressure = false;
	private SpeedLimiter pressureSpeed = new SpeedLimiter(32768);
	/**
	 * Starts at 32768 and multiplies the limit by 400/399 every 100 ms (32768 becomes 32850). It
	 * stops when out speed falls below two thirds of the limit or in delay exceeds 30 times its
	 * minimum. Disconnect or close also stops it. Starting a second test while one runs throws.
	 */
	public void pressureTest() {
		if(pressure) {
			throw new IllegalStateException("Test already start");
		}
		pressure = true;
		pressureSpeed.setLimitspeed(32768);
		ThreadTool.makeVThreadIfSupport("压力测试控制线程", ()->{
			while (pressure) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (getMonitor().getOutSpeed() < pressureSpeed.getLimitspeed() * 2 / 3
						|| getMonitor().getInDelayMin() * 30 < getMonitor().getInDelay()) {
					pressure = false;
					break;
				} else {
					pressureSpeed.setLimitspeed(pressureSpeed.getLimitspeed() * 400 / 399);
				}
			}
		}).start();
	}
	public long getPredictedTime() {
		return predictTime;
	}
	@Override
	public boolean isLoopBack() {
		return false;
	}
	private BandwidthDistributer<Inet6Address> bandwidthDistributer = new BandwidthDistributer<>();
	//寻找逻辑路由SRC+vaddr+info = NEIGHBOR
	//根据KEY:逻辑路由 寻找到钥匙KLALB
	@Override
	public List<Neighbor> getNeighborsInfo() {
		// Holds one neighbor once the peer address is known, and none before.
		List<Neighbor> hs = new ArrayList<>();//返回KEY:物理路由信息
		if(peerAddress!=null) {
			hs.add(new Neighbor(peerAddress,remoteVaddr,monitor,bandwidthDistributer));
		}
		return hs;
	}

	/**
	 * Packets sent with a SEQS TLV and not yet acknowledged, keyed by sequence.
	 */
	private Map<IPSequence, SendItem> sendMap = new ConcurrentHashMap<>(1024, 0.2f);// 记录要发送的包
	private AtomicInteger sendmapWindowUsed = new AtomicInteger(0);// 已发送未确认的包占用的窗口
	private Map<UUID, Long> recvedUIDMap = new ConcurrentHashMap<>(1024, 0.2f);// 已接收的UUID及接收时间
	private volatile int inputchachesize = 32768000;
	private volatile int outputchachesize = 1966080;
	/**
	 * Starts at 64 KiB; the algorithm's window consumer replaces it for each connection.
	 */
	private volatile long windowlimit = 1024 * 64L;//窗口
	private Consumer<IPv6Packet> rerouteConsumer;
	@Override
	public void sendPacket(IPv6Packet pack, Inet6Address inet6Address) throws IOException {
		//假定IPv6Packet不包括静态路由
		if(monitor.getState()==2) {
			//拥塞控制模块
			IPv6Packet.IPv6SegmentRoutingHeader srh = pack.getSRHHeader();
			IPSequence val = null;
			if (srh != null) {
				List<IPv6SegmentRoutingTLV> l = srh.getTlvs();
				all: for (int i = 0; i < l.size(); i++) {
					IPv6SegmentRoutingTLV tlv = l.get(i);
					if (tlv instanceof SEQSSegmentRoutingTLV) {
						SEQSSegmentRoutingTLV seqs = (SEQSSegmentRoutingTLV) tlv;
						val = new IPSequence(seqs.getUUID(), seqs.isPromise());
						break all;
					}
				}
				if (val != null) {
					SendItem newitem = new SendItem(pack);
					SendItem old = sendMap.put(val, newitem); // 添加到发送
					if (old != null) {
						sendmapWindowUsed.addAndGet((int) -(old.getPacketLength() + HEADER_CALIBRATE));
					}
					long newWindow = sendmapWindowUsed.addAndGet((int) (newitem.getPacketLength() + HEADER_CALIBRATE));
					algorithm.setCurrentWindowUsed(newWindow);
				}
			}
			sendIPv6PacketToLink(pack);
		}else {
			if(rerouteConsumer!=null) {
				rerouteConsumer.accept(pack);//如果线路断开，重路由
			}
		}
	}

	@Override
	public void setRerouteConsumer(Consumer<IPv6Packet> rerouteConsumer) {
		this.rerouteConsumer = rerouteConsumer;
	}

	private void sendIPv6PacketToLink (IPv6Packet pack) {
		IPv6OverKLALBPacket kipv6 = new IPv6OverKLALBPacket(pack);
		// The wrapper takes the IPv6 packet's priority.
		kipv6.setPriority(pack.getPriority());
		pack.putTimePassport("packdInLink");
		pack.printPassport();
		sendPacketToLink(kipv6);
	}

	private void sendPacketToLink(KLALBPacket packet) {
		packet.genseq();
		sendPacket(packet);
	}

	@Override
	public boolean isCongress(IPv6Packet iPv6Packet, double scale) {
		// Example: with windowlimit 65536 and scale 0.5, this is true once more than 32768 bytes
		// are in flight, counting 40 extra per packet.
		boolean congress = sendmapWindowUsed.get() > windowlimit * scale;
		return congress;
	}
	
	@Override
	public boolean isReachSpeedLimit(IPv6Packet iPv6Packet) {
		// True when the limiter refuses this packet's length.
		boolean xcongress = !congress.checkTransmit(iPv6Packet.getLength());
		return xcongress;
	}
	@Override
	public String getName() {
		return monitor.getName();
	}
	@Override
	public boolean isUp() {
		// Down if either delay exceeds 3 s or either average speed is zero or less; up also
		// requires an open line in state 2.
		boolean b = (monitor.getInDelay()>3000000000L)||(monitor.getOutDelay()>3000000000L)
							||(monitor.getInSpeedAvg()<=0)||(monitor.getOutSpeedAvg()<=0);
		if(!isClosed()&&getMonitor().getState()==2&&!b)
			return true;
		return false;
	}
	@Override
	public boolean canSend(IPv6Packet iPv6Packet) {
		return true;
	}
	private Consumer<IPv6Packet> ipv6con;
	@Override
	public void setReceiveConsumer(Consumer<IPv6Packet> ipv6con) {
		this.ipv6con = ipv6con;
	}
	
	@Override
	public List<RouteItem> getRouteItems(){
		// Gives a /128 direct route to the local address, plus, for each neighbor, a /128 route to
		// the peer and an SRv6 route to its locator.
		List<RouteItem> rlist = new ArrayList<>();
		Inet6AddressGroup adg = addressGroup;
		if(adg!=null) {
			rlist.add(new RouteItem(new Inet6AddressGroup(adg.getAddress(),128),adg.getAddress(),this,"Direct",0,0,null,"D",true));
		}
		for(Neighbor addresses:this.getNeighborsInfo()) {
			RouteItem ri = new RouteItem(new Inet6AddressGroup(addresses.getAddress().getAddress(),128),addresses.getAddress().getAddress(),
					this,"Direct",0,128,addresses.getMonitor(),"D",false);
			rlist.add(ri);
			RouteItem ris = new RouteItem(addresses.getLocator(),addresses.getLocator().getAddress(),
					this,"KLALB SRv6",13,128,addresses.getMonitor(),"D",false);
			rlist.add(ris);
		}
		return rlist;
	}
}
