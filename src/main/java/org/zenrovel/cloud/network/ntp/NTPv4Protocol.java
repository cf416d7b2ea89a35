package org.zenrovel.cloud.network.ntp;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.clock.NTPTimestamps;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.io.KNEChannels;
import org.zenrovel.math.Long128;

/**
 * an implements of NTP v4 protocol
 *
 */
public class NTPv4Protocol implements Closeable, AutoCloseable {
	private static final boolean showPacket = false;

	public static final int NTP_DEFAULT_PORT = 123;

	private static final long DEFAULT_POLL_INTERVAL = 1_000_000_000;

	private static final long REQUEST_TIMEOUT = 10_000_000_000l;

	private static final long EPHEMERAL_TIMEOUT = 60_000_000_000l;

	public static class NTPPeer {
		private MultipurposeSocketAddress address;
		private boolean isEphemeral;
		private volatile long ephemeralUpdateTime = System.nanoTime();
		private volatile long pollInterval = DEFAULT_POLL_INTERVAL;
		private volatile long pollUpdateTime = System.nanoTime() - pollInterval;
		private volatile int requestMode;
		private volatile long peerPollInterval = pollInterval;

		private boolean checkPollInterval() {
			long curr = System.nanoTime();
			if (curr - pollUpdateTime > Math.min(this.peerPollInterval, this.pollInterval)) {
				this.pollUpdateTime = curr;
				return true;
			}
			return false;
		}

		private boolean checkEphemeralTimeout() {
			if (!isEphemeral)
				return false;
			long curr = System.nanoTime();
			if (curr - ephemeralUpdateTime > EPHEMERAL_TIMEOUT)
				return true;
			return false;
		}

		private void resetEphemeralTimeout() {
			this.ephemeralUpdateTime = System.nanoTime();
		}

		public long getPollInterval() {
			return pollInterval;
		}

		public void setPollInterval(long pollInterval) {
			this.pollInterval = pollInterval;
		}

		public NTPPeer(MultipurposeSocketAddress address, int requestMode) {
			this(address, requestMode, false);
		}

		/**
		 * a protected constructor for inner use. the isEphemeral parameter may change
		 * the behaviour of the it
		 * 
		 * @param address       address where it will request with same type and port,
		 *                      some times must be "0.0.0.0" or "::0" or "{UNSPC}"
		 * @param requestMode   must be {@link NTPv4Packet}.NTP_CLIEN or
		 *                      {@link NTPv4Packet}.NTP_SYMMETRIC_ACTIVE
		 * @param isEphemeral   true if it should be recyclereable.
		 */
		protected NTPPeer(MultipurposeSocketAddress address, int requestMode, boolean isEphemeral) {
			super();
			checkRequestMode(requestMode);
			this.address = address;
			this.isEphemeral = isEphemeral;
			this.requestMode = requestMode;
		}

		private void checkRequestMode(int requestMode) {
			if (requestMode != NTPv4Packet.NTP_CLIENT && requestMode != NTPv4Packet.NTP_SYMMETRIC_ACTIVE)
				throw new IllegalArgumentException(
						"request mode must be NTPv4Packet.NTP_CLIEN or NTPv4Packet.NTP_SYMMETRIC_ACTIVE");
		}

		public NTPPeer(String hostport, int requestMode) {
			this(new MultipurposeSocketAddress(hostport), requestMode);
		}

		public MultipurposeSocketAddress getAddress() {
			return address;
		}

		private boolean isEphemeral() {
			return isEphemeral;
		}

		@Override
		public String toString() {
			return "NTPPeer [address=" + address + ", isEphemeral=" + isEphemeral + ", ephemeralUpdateTime="
					+ ephemeralUpdateTime + "]";
		}

		@Override
		public int hashCode() {
			return Objects.hash(address);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NTPPeer other = (NTPPeer) obj;
			return Objects.equals(address, other.address);
		}

		private void setPeerPollInterval(long peerPollInterval) {
			this.peerPollInterval = peerPollInterval;
		}
	}

	private static class CheckListItem {
		private NTPPeer peer;
		private Long128 timeStamp;
		private long createTime = System.nanoTime();

		private CheckListItem(Long128 timeStamp, NTPPeer peer) {
			this.timeStamp = timeStamp;
			this.peer = peer;
		}

		private boolean checkTimeout() {
			if (System.nanoTime() - createTime > REQUEST_TIMEOUT)
				return true;
			return false;
		}
	}

	private Set<NTPPeer> peers = Collections.synchronizedSet(new HashSet<NTPPeer>());
	private Set<NTPPeer> ephemeralPeers = Collections.synchronizedSet(new HashSet<NTPPeer>());

	private ReentrantLock checkLock = new ReentrantLock();
	private List<CheckListItem> checkList = new ArrayList<NTPv4Protocol.CheckListItem>();

	private NTPContext context;
	private DatagramSocket dgs;
	private MultipurposeSocketAddress bind;

	/**
	 * construct from a NTPContext. this will bind {@link #NTP_DEFAULT_PORT} port
	 * with UDP and then register the NTPv4Protocol to protocol stack
	 * 
	 * @param context which stand for an ntp server
	 * 
	 * @throws UnknownHostException execeptions may throw by instance
	 *                              MultipurposeSocketAddress
	 * @throws IOException          execeptions may throw by instance
	 *                              {@link #NTP_DEFAULT_PORT}
	 */
	public NTPv4Protocol(NTPContext context) throws UnknownHostException, IOException {
		this(context, new MultipurposeSocketAddress("UDP", "::0", NTP_DEFAULT_PORT));
	}

	/**
	 * construct from a NTPContext and a bind address. the protocol will register
	 * in IO objects of context too.
	 * 
	 * @param context a NTPContext which stand for an ntp server
	 * @param bind    a MultipurposeSocketAddress which will bind and then listen
	 *                for incoming packets.
	 * 
	 * @throws UnknownHostException execeptions may throw by instance
	 *                              MultipurposeSocketAddress
	 * @throws IOException          execeptions may throw by instance
	 *                              {@link #NTP_DEFAULT_PORT}
	 */
	public NTPv4Protocol(NTPContext context, MultipurposeSocketAddress bind) throws UnknownHostException, IOException {
		super();
		this.bind = bind;
		this.context = context;
		dgs = bind.listenDatagramSocket();
		context.registerIO(this);
		Thread tr = new Thread(recv);
		tr.setName("NTPv4 Receive Thread");
		tr.start();
	}

	/**
	 * set some auto information to a outgoing ntp packet before it send to peer.
	 * the auto information includes:
	 * 
	 * poll interval ,version,leap indicator,stratum,precision, root
	 * delay,root dispersion ,reference timestamp,transmit timestamp
	 * 
	 * 
	 * @param nv4  ntp packet to operate
	 * @param peer which will send to
	 */
	private void setNTPInformation(NTPv4Packet nv4, NTPPeer peer) {
		if (peer != null) {
			long interval = peer.getPollInterval();
			int pi = (int) log((double) (interval / DEFAULT_POLL_INTERVAL), 2);
			nv4.setPollInterval(pi);
		} else {
			long interval = DEFAULT_POLL_INTERVAL;
			int pi = (int) log((double) (interval / DEFAULT_POLL_INTERVAL), 2);
			nv4.setPollInterval(pi);
		}
		nv4.setVersionNumber(NTPv4Packet.NTP_VERSION_NUMBER);
		nv4.setLeapIndicator(context.getLeapIndicator());
		int stratum = context.getStratum();
		if(stratum==16) stratum=0;
		nv4.setStratum(stratum);
		Long128 precision = context.getLocalPrecision();

		// precision = pow(2,indicator), which is Long128 log2;
		byte b = (byte) (int) Math.ceil(log(precision.doubleValue() / Math.pow(2, 64), 2));

		nv4.setPrecision(b);

		// must from context to obtain newest information
		nv4.setRootDelay((int) context.getRootDelay());
		nv4.setRootDispersion((int) (context.getCurrentRootDispersion()));

		nv4.setReferenceTimestamp64(context.getReferenceTimestamp64());

		// set transmit timestamp to current time in ntp format
		nv4.setTransmitTimestamp64(context.getClock().getCurrentTimeNTP64());
	}

	/**
	 * set some auto information base on a request packet
	 * 
	 * 
	 * @param nv4     ntp packet to operate
	 * @param request request packet to base on
	 * @param peer    which will send to
	 */
	private void setNTPInformation(NTPv4Packet nv4, NTPv4Packet request, NTPPeer peer) {
		// origin timestamp must copy from client
		nv4.setOriginateTimestamp(request.getTransmitTimestamp());

		// receive time is the destination timestamp of the request
		nv4.setReceiveTimestamp64(NTPTimestamps.ntp128To64(request.getDestinationTimestamp128()));

		setNTPInformation(nv4, peer);
	}

	/**
	 * intuitive method to compute a logarithm of double value base on system
	 * 
	 * @param value of logarithm
	 * @param base  of logarithm
	 * 
	 * @return a logarithm of value which base is (base) number
	 */
	private static double log(double value, double base) {
		return Math.log(value) / Math.log(base);
	}

	/**
	 * send a request to peer
	 * 
	 * @param peer which will connect to
	 * @throws IOException maybe throws by underlying network
	 */
	public void request(NTPPeer peer) throws IOException {
		NTPv4Packet nv4 = new NTPv4Packet(context.getClock());
		nv4.setMode(peer.requestMode);
		setNTPInformation(nv4, peer);
		putOriginTimestamp(nv4, peer);

		peer.address.getInetAddress();

		sendNTPPacket(nv4, peer.address.getSocketAddress());
	}

	/**
	 * @see {@link #checkOriginTimestamp(NTPv4Packet)}
	 * @param nv4  ntp packet to get transmit timestamp
	 * @param peer which peer will be request to.
	 */
	private void putOriginTimestamp(NTPv4Packet nv4, NTPPeer peer) {
		checkLock.lock();
		try {
			removeTimeoutTimestamp();
			checkList.add(new CheckListItem(nv4.getTransmitTimestamp128(), peer));
		} finally {
			checkLock.unlock();
		}
	}

	// be used by checkOriginTimestamp and putOriginTimestamp
	private void removeTimeoutTimestamp() {
		Iterator<CheckListItem> iterator = checkList.iterator();
		while (iterator.hasNext()) {
			CheckListItem item = iterator.next();
			if (item.checkTimeout()) {
				iterator.remove();
			}
		}
	}

	/**
	 * send a ntppacket to target. this is a raw but high efficient way to send a
	 * ntppacket to target
	 * 
	 * @param nv4    ntp packet to send
	 * @param target a UDP address.
	 * @throws IOException
	 */
	private void sendNTPPacket(NTPv4Packet nv4, SocketAddress target) throws IOException {
		ByteBuffer bbf = ByteBuffer.allocate(65535);
		nv4.writeToChannel(KNEChannels.newWritableChannel(bbf));
		bbf.flip();
		DatagramPacket dp = new DatagramPacket(bbf.array(), bbf.limit());
		dp.setSocketAddress(target);
		dgs.send(dp);
	}

	/**
	 * check origin timestamp is available and remove appro entity from list
	 * and return it's peer
	 * 
	 * @param nv4 which will check
	 * @return appro peer of incoming nv4 when nv4 timestamps is legal. return null
	 *         when nv4 is not legal.
	 */
	private NTPPeer checkOriginTimestamp(NTPv4Packet nv4) {
		checkLock.lock();
		try {
			Long128 ori = nv4.getOriginateTimestamp128();
			removeTimeoutTimestamp();
			Iterator<CheckListItem> iterator = checkList.iterator();
			while (iterator.hasNext()) {
				CheckListItem item = iterator.next();
				if (item.timeStamp.equals(ori)) {
					iterator.remove();
					return item.peer;
				}
			}
		} finally {
			checkLock.unlock();
		}
		return null;
	}

	// find a peer by its address
	NTPPeer findPeer(MultipurposeSocketAddress addr) {
		Object[] objs = peers.toArray();
		for (int i = 0; i < objs.length; i++) {
			NTPPeer np = (NTPPeer) objs[i];
			if (np.getAddress().equals2(addr))
				return np;
		}
		objs = ephemeralPeers.toArray();
		for (int i = 0; i < objs.length; i++) {
			NTPPeer np = (NTPPeer) objs[i];
			if (np.getAddress().equals2(addr))
				return np;
		}
		return null;
	}

	private Runnable recv = new Runnable() {

		@Override
		public void run() {
			for (;;) {
				try {
					if (dgs.isClosed())
						return;
					AtomicReference<InetSocketAddress> isa = new AtomicReference<>();
					NTPv4Packet nv4 = receiveNTPPacket(isa);// receive ntppacket

					MultipurposeSocketAddress mpsafrom = new MultipurposeSocketAddress(bind.getType(), isa.get());
					switch (nv4.getMode()) {
					case NTPv4Packet.NTP_SYMMETRIC_ACTIVE:
						// create a new ntppacket and send n symmetric passive mode
						NTPv4Packet nv4r = new NTPv4Packet(context.getClock());
						nv4r.setMode(NTPv4Packet.NTP_SYMMETRIC_PASSIVE);
						setNTPInformation(nv4r, nv4, findPeer(mpsafrom));
						sendNTPPacket(nv4r, isa.get());
						// register a peer to ephemeral peers
						ephemeralPeers.add(new NTPPeer(mpsafrom, 1, true));
						break;
					case NTPv4Packet.NTP_SYMMETRIC_PASSIVE:
						NTPPeer npr = checkOriginTimestamp(nv4);
						if (npr != null) {
							npr.resetEphemeralTimeout();
							npr.setPeerPollInterval(((1l << nv4.getPollInterval()) * DEFAULT_POLL_INTERVAL));
							context.putPacket(nv4,mpsafrom);
						}
						break;
					case NTPv4Packet.NTP_CLIENT:
						NTPv4Packet nv4s = new NTPv4Packet(context.getClock());
						nv4s.setMode(NTPv4Packet.NTP_SERVER);
						setNTPInformation(nv4s, nv4, findPeer(mpsafrom));
						sendNTPPacket(nv4s, isa.get());
						break;
					case NTPv4Packet.NTP_SERVER:
						NTPPeer nprx = checkOriginTimestamp(nv4);
						if (nprx != null) {
							nprx.resetEphemeralTimeout();
							nprx.setPeerPollInterval(((1l << nv4.getPollInterval()) * DEFAULT_POLL_INTERVAL));
							context.putPacket(nv4,mpsafrom);
						}
						break;
					default: // others will discard
						break;
					}
				} catch (IOException e) {
					// One bad datagram or failed reply is dropped; the loop ends only once dgs is closed.
					e.printStackTrace();
				}
			}
		}

	};

	protected void sendReqPackets() throws IOException {
		List<NTPPeer> sends = getPeersWillSend();
		for (NTPPeer npr : sends) {
			request(npr);
		}
	}

	protected List<NTPPeer> getPeersWillSend() {
		List<NTPPeer> sends = new ArrayList<NTPPeer>();
		peers.forEach(pr -> {
			if (pr.checkPollInterval()) {
				sends.add(pr);
			}
		});
		ephemeralPeers.removeIf(pr -> {
			return pr.checkEphemeralTimeout();
		});
		ephemeralPeers.forEach(pr -> {
			if (pr.checkPollInterval() && !peers.contains(pr)) {
				sends.add(pr);
			}
		});
		return sends;
	}

	private NTPv4Packet receiveNTPPacket(AtomicReference<InetSocketAddress> isa) throws IOException {
		ByteBuffer bbf = ByteBuffer.allocate(65535);
		DatagramPacket dp = new DatagramPacket(bbf.array(), bbf.limit());
		dgs.receive(dp);
		isa.set((InetSocketAddress) dp.getSocketAddress());
		NTPv4Packet nv4 = new NTPv4Packet(context.getClock());
		nv4.readFromChannel(KNEChannels.newReadableChannel(bbf), dp.getLength());
		return nv4;
	}

	public Set<NTPPeer> getPeers() {
		return peers;
	}

	@Override
	public void close() throws IOException {
		dgs.close();
		context.unregisterIO(this);
	}

	public boolean isClosed() {
		return dgs.isClosed();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		HighAccuracyClock hac = new HighAccuracyClock();
		NTPContext context = new NTPContext(hac);
		System.out.println(context);
		NTPv4Protocol nvc = new NTPv4Protocol(context, new MultipurposeSocketAddress("{UDP}0.0.0.0:" + System.getProperty("klalb.ntp.port", "123")));
		nvc.getPeers().add(new NTPPeer("{UDP}" + System.getProperty("klalb.ntp.peer", "203.0.113.10") + ":123", 3));
		nvc.getPeers().add(new NTPPeer("{UDP}" + System.getProperty("klalb.ntp.peer2", "time.windows.com") + ":123", 3));
		nvc.getPeers().add(new NTPPeer("{UDP}127.0.0.1:123", 1));
	}
}
