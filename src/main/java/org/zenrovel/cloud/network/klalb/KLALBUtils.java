/*
 * Collects static helpers and a few JVM-wide random sources. The size formatters all go through
 * scale with a step of 1000 or 1024, and nanoseconds use a fixed ladder. createGlobalUUID combines
 * a per-run random word with a shared atomic sequence, so it is safe to call from many threads.
 * createKLALBPacketLink chooses a link class from what the target supports. The address helpers
 * compress IPv6 text, build random addresses under one fixed prefix, and turn UUID bits into an
 * Inet6Address.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.jctools.counters.CountersFactory;
import org.jctools.counters.FixedSizeStripedLongCounter;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ipv6.IPv6Address;

/**
 * Static helpers shared by the KLALB node, its monitors and its UI: unit formatting, IDs, counters,
 * addresses and packet-link creation.
 */
public class KLALBUtils {

	private static final String[] BINARY_PREFIXES = { "", "Ki", "Mi", "Gi", "Ti", "Pi", "Ei" };
	private static final String[] SI_PREFIXES = { "", "k", "M", "G", "T", "P", "E" };

	/** Connect timeout of the three-argument createKLALBPacketLink, in milliseconds. */
	private static final int DEFAULT_CONNECT_TIMEOUT = 10000;

	/** High word of every createGlobalUUID of this JVM, random per run. */
	private static final long UUID_NODE = new SecureRandom().nextLong();
	/**
	 * Starts at a random value, so sequences of different runs do not line up; getAndIncrement
	 * wraps past Long.MAX_VALUE and still gives 2^64 distinct values.
	 */
	private static final AtomicLong UUID_SEQUENCE = new AtomicLong(new SecureRandom().nextLong());
	private static final SecureRandom ADDRESS_RANDOM = new SecureRandom();

	/** Upper 32 bits of randomKLALBIPv6Address: 2486:1::/32. */
	private static final long KLALB_PREFIX = 0x2486_0001_0000_0000L;

	private KLALBUtils() {
	}

	/**
	 * Scales v by 1000 or 1024 and appends the prefix: values below one step stay integers
	 * ("512"), larger ones get two decimals ("1.50M").
	 */
	private static String scale(double v, double step, String[] prefixes) {
		// The loop divides the absolute value, so negative inputs pick the same prefix as positive
		// ones while v keeps its sign.
		double a = Math.abs(v);
		int i = 0;
		// For example, 1572864 with step 1024 becomes 1536 (i=1) and then 1.5 (i=2); it stops
		// there and prints "1.50Mi". Past the last prefix the value just grows, so 2^70 gives
		// "1024.00Ei".
		while (a >= step && i < prefixes.length - 1) {
			a /= step;
			v /= step;
			i++;
		}
		if (i == 0) {
			// Without a prefix the value is rounded to a whole number, so an average of 3.6 prints
			// "4".
			return Math.round(v) + prefixes[0];
		}
		// Locale.ROOT keeps the decimal point a dot whatever the default locale is.
		return String.format(Locale.ROOT, "%.2f%s", v, prefixes[i]);
	}

	/**
	 * Bytes with a binary prefix and "B", e.g. 1572864 gives "1.50MiB"; callers append "/s" for a
	 * speed.
	 */
	public static String convertIBUint(long bytes) {
		return scale(bytes, 1024, BINARY_PREFIXES) + "B";
	}

	/**
	 * A value with a binary prefix and no unit, e.g. 1572864 gives "1.50Mi"; callers append "B/s".
	 */
	public static String convertIUintDefalut(long v) {
		return scale(v, 1024, BINARY_PREFIXES);
	}

	/**
	 * A value with an SI prefix and no unit, e.g. 1500000 gives "1.50M"; callers append "PPS" or
	 * "bps".
	 */
	public static String convertUintDefalut(long v) {
		return scale(v, 1000, SI_PREFIXES);
	}

	/**
	 * Nanoseconds as seconds with a prefix and no unit: "850n", "1.50µ", "12.00m", "2.00"; callers
	 * append "s".
	 */
	public static String convertUintNanoDefalut(long nanos) {
		long a = Math.abs(nanos);
		// Thresholds use the absolute value, so -2000 gives "-2.00µ". Anything from one second up
		// stays in seconds, so an hour prints "3600.00".
		if (a < 1000L) {
			return nanos + "n";
		} else if (a < 1_000_000L) {
			return String.format(Locale.ROOT, "%.2fµ", nanos / 1e3);
		} else if (a < 1_000_000_000L) {
			return String.format(Locale.ROOT, "%.2fm", nanos / 1e6);
		}
		return String.format(Locale.ROOT, "%.2f", nanos / 1e9);
	}

	/**
	 * Bytes with a binary prefix and "B", as {@link #convertIBUint(long)}, for averaged values.
	 */
	public static String bytesUnit(double bytes) {
		return scale(bytes, 1024, BINARY_PREFIXES) + "B";
	}

	/**
	 * A value with an SI prefix, as {@link #convertUintDefalut(long)}, for averaged values.
	 */
	public static String defaultUnit(double v) {
		return scale(v, 1000, SI_PREFIXES);
	}

	/**
	 * A striped counter with one cell per CPU, for counts added from many threads and read by
	 * getAndReset.
	 */
	public static FixedSizeStripedLongCounter createCounter() {
		return CountersFactory.createFixedSizeStripedCounter(Runtime.getRuntime().availableProcessors());
	}

	/**
	 * A cheap unique ID for packets and monitor entries: a random per-JVM high word and a sequence
	 * low word, so no two calls in one JVM collide and other nodes collide only by chance.
	 */
	public static UUID createGlobalUUID() {
		return new UUID(UUID_NODE, UUID_SEQUENCE.getAndIncrement());
	}

	/**
	 * Opens a packet link to target, of the classes the listeners in KLALBProxySystem use: a stream
	 * target gives a StreamChannelKLALBPacketLink (a StreamKLALBPacketLink over a Socket if its type
	 * has no channel factory), a datagram target a SplitedDatagramKLALBPacketLink. The connect
	 * timeout is 10 s.
	 *
	 * @param bind         local address, or null for any
	 * @param enableBuffer whether a stream link buffers its channel
	 */
	public static KLALBPacketLink createKLALBPacketLink(MultipurposeSocketAddress bind,
			MultipurposeSocketAddress target, boolean enableBuffer) throws IOException {
		return createKLALBPacketLink(bind, target, enableBuffer, DEFAULT_CONNECT_TIMEOUT);
	}

	/**
	 * As {@link #createKLALBPacketLink(MultipurposeSocketAddress, MultipurposeSocketAddress, boolean)}
	 * with a connect timeout in milliseconds (stream targets only).
	 */
	public static KLALBPacketLink createKLALBPacketLink(MultipurposeSocketAddress bind,
			MultipurposeSocketAddress target, boolean enableBuffer, int timeout) throws IOException {
		// These are read only on branches where bind is non-null; the null and 0 defaults are
		// never passed on.
		InetAddress bindIp = bind == null ? null : bind.getInetAddress();
		int bindPort = bind == null ? 0 : bind.getPort();
		if (target.isStream()) {
			if (target.supportNIO()) {
				SocketChannel sc = bind == null ? target.connectSocketChannel(timeout)
						: target.connectSocketChannel(bindIp, bindPort, timeout);
				return new StreamChannelKLALBPacketLink(sc, enableBuffer);
			}
			// Without NIO support the link wraps a blocking Socket; enableBuffer is not used on
			// this path.
			return new StreamKLALBPacketLink(bind == null ? target.connectSocket(timeout)
					: target.connectSocket(bindIp, bindPort, timeout));
		}
		// Datagram targets use neither timeout nor enableBuffer.
		DatagramSocket ds = bind == null ? target.connectDatagramSocket()
				: target.connectDatagramSocket(bindIp, bindPort);
		return new SplitedDatagramKLALBPacketLink(ds);
	}

	/**
	 * Compresses an IPv6 text to its shortest form (RFC 5952): leading zeros dropped, lower case,
	 * the longest run of two or more zero groups (the first on a tie) written as "::". A text
	 * without ':' (such as the dotted form of a mapped IPv4 address) is returned unchanged.
	 */
	public static String parseAbbrIPv6(String full) {
		// Checked first, so dotted IPv4 text never reaches the group parsing.
		if (full.indexOf(':') < 0) {
			return full;
		}
		int[] g = new int[8];
		int dc = full.indexOf("::");
		if (dc >= 0) {
			// Groups before and after "::" are parsed separately. For "fe80::1", head is ["fe80"]
			// and tail is ["1"], so g[0]=0xfe80, g[7]=1, and the groups between stay zero.
			String[] head = dc == 0 ? new String[0] : full.substring(0, dc).split(":");
			String[] tail = dc + 2 == full.length() ? new String[0] : full.substring(dc + 2).split(":");
			// "::" must stand for at least one group, so at most seven explicit groups are
			// allowed.
			if (head.length + tail.length > 7) {
				throw new IllegalArgumentException("Invalid IPv6 address: " + full);
			}
			for (int i = 0; i < head.length; i++) {
				g[i] = parseGroup(head[i], full);
			}
			for (int i = 0; i < tail.length; i++) {
				g[8 - tail.length + i] = parseGroup(tail[i], full);
			}
		} else {
			// The limit -1 keeps trailing empty fields, so a trailing ':' yields an empty group
			// that parseGroup rejects.
			String[] parts = full.split(":", -1);
			if (parts.length != 8) {
				throw new IllegalArgumentException("Invalid IPv6 address: " + full);
			}
			for (int i = 0; i < 8; i++) {
				g[i] = parseGroup(parts[i], full);
			}
		}
		// bestLen starts at 1, so only runs of two or more zeros can win; the strict comparison
		// below keeps the first run on a tie.
		int bestStart = -1, bestLen = 1;
		for (int i = 0; i < 8;) {
			int j = i;
			while (j < 8 && g[j] == 0) {
				j++;
			}
			if (j - i > bestLen) {
				bestStart = i;
				bestLen = j - i;
			}
			// After a zero run, the scan jumps past it; otherwise it moves one group on.
			i = j == i ? i + 1 : j;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			// Trace for 2001:0db8:0:0:0:ff00:0042:8329: the run is groups 2 to 4, so the output is
			// "2001:db8", then "::", then "ff00:42:8329". An all-zero address gives just "::".
			if (i == bestStart) {
				sb.append("::");
				i += bestLen - 1;
				continue;
			}
			// A separator is added only when the text does not already end in ':', so nothing
			// doubles after "::" and nothing leads the text.
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
				sb.append(':');
			}
			sb.append(Integer.toHexString(g[i]));
		}
		return sb.toString();
	}

	private static int parseGroup(String s, String full) {
		// A group is one to four hex digits; an empty group, as in ":::", is rejected.
		if (s.isEmpty() || s.length() > 4 || !s.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
			throw new IllegalArgumentException("Invalid IPv6 address: " + full);
		}
		return Integer.parseInt(s, 16);
	}

	/**
	 * A random node address in the KLALB family: the 2486:1::/32 prefix and 96 random bits.
	 */
	public static IPv6Address randomKLALBIPv6Address() {
		// The unsigned shift leaves 32 random bits in the low half, so the OR cannot disturb the
		// prefix; the second long fills the lower 64 bits, giving 96 random bits in all.
		return IPv6Address.valueOf(KLALB_PREFIX | (ADDRESS_RANDOM.nextLong() >>> 32), ADDRESS_RANDOM.nextLong());
	}

	/**
	 * The IPv6 address whose 128 bits are those of the UUID (most significant half first).
	 */
	public static Inet6Address uuidToIP(UUID uuid) {
		byte[] b = IPv6Address.valueOf(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits())
				.toByteArray();
		try {
			// This overload always gives an Inet6Address, also for the ::ffff:0:0/96 range.
			return Inet6Address.getByAddress(null, b, -1);
		} catch (UnknownHostException e) {
			// getByAddress fails only for an array that is not 16 bytes long, so reaching this
			// line is treated as an internal error.
			throw new InternalError(e);
		}
	}
}
