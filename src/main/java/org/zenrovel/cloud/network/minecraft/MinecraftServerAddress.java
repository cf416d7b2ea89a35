/*
 * Turns a server string as a user types it into a TCP address. findAddress parses the string
 * itself, and only for a bare host name asks DNS through JNDI for an SRV record, falling back to
 * DEFAULT_PORT. Every instance passes the protocol name "TCP" up to MultipurposeSocketAddress. The
 * constructor is private, so every instance comes from findAddress or lookupSrv.
 */
package org.zenrovel.cloud.network.minecraft;

import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;

/**
 * A Minecraft server's TCP address, found the way the Minecraft client finds it.
 */
public class MinecraftServerAddress extends MultipurposeSocketAddress {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_PORT = 25565;

	private MinecraftServerAddress(String host, int port) {
		super("TCP", host, port);
	}

	/**
	 * "host:port" and "[v6]:port" are used as given. A bare name is looked up as the DNS SRV
	 * record _minecraft._tcp.name; without one, and for a bare IP literal, the port is 25565.
	 *
	 * @throws UnknownHostException if no host is given
	 */
	public static MinecraftServerAddress findAddress(String server) throws UnknownHostException {
		String s = server.trim();
		if (s.startsWith("[")) {
			int e = s.indexOf(']');
			if (e < 0)
				throw new UnknownHostException("missing ] in " + server);
			String host = s.substring(1, e);
			// For "[::1]:25566", e is 4 and index 5 holds ':', so the host is "::1" and the port
			// is parsed from index 6. For "[::1]" there is nothing after ']' and the port is
			// DEFAULT_PORT.
			return new MinecraftServerAddress(host, s.startsWith(":", e + 1) ? Integer.parseInt(s.substring(e + 2)) : DEFAULT_PORT);
		}
		int c = s.indexOf(':');
		// Exactly one colon means host:port, so "mc.local:25566" is split at c. Two or more colons
		// mean an unbracketed IPv6 literal, which is handled below.
		if (c >= 0 && c == s.lastIndexOf(':'))
			return new MinecraftServerAddress(s.substring(0, c), Integer.parseInt(s.substring(c + 1)));
		// This check comes after the colon split, so a string of only spaces, which trims to
		// empty, ends here.
		if (s.isEmpty())
			throw new UnknownHostException("no server given");
		// Here c >= 0 can only mean several colons, an IPv6 literal. A string of digits and dots
		// is taken as an IPv4 literal. Neither kind is sent to DNS.
		if (c >= 0 || s.matches("[0-9.]+"))
			return new MinecraftServerAddress(s, DEFAULT_PORT);
		// Only plain names reach the SRV lookup. When there is no record or DNS fails, lookupSrv
		// returns null and the port is DEFAULT_PORT.
		MinecraftServerAddress srv = lookupSrv(s);
		return srv != null ? srv : new MinecraftServerAddress(s, DEFAULT_PORT);
	}

	/**
	 * Returns the SRV target with the lowest priority, or null if there is none or DNS fails.
	 */
	private static MinecraftServerAddress lookupSrv(String name) {
		Hashtable<String, String> env = new Hashtable<>();
		// This uses the JDK's JNDI DNS provider with a 2000 ms first timeout and one retry, which
		// bounds how long an unanswered lookup blocks findAddress.
		env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
		env.put("com.sun.jndi.dns.timeout.initial", "2000");
		env.put("com.sun.jndi.dns.timeout.retries", "1");
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			// Only SRV attributes are requested, and get returns null when the name has none.
			Attribute a = ctx.getAttributes("_minecraft._tcp." + name, new String[] { "SRV" }).get("SRV");
			if (a == null)
				return null;
			MinecraftServerAddress best = null;
			int bestPriority = Integer.MAX_VALUE;
			NamingEnumeration<?> records = a.getAll();
			while (records.hasMore()) {
				// "priority weight port target."
				String[] f = records.next().toString().trim().split("\\s+");
				int priority = Integer.parseInt(f[0]);
				// The strict < keeps the first record seen among equal priorities, and the weight
				// in f[1] is never used. Example: the record "10 5 25566 mc.host." against a best
				// priority of 20 becomes mc.host with port 25566.
				if (f.length == 4 && priority < bestPriority) {
					// DNS returns target names with a trailing root dot, which is stripped so the
					// host can be resolved as an ordinary name.
					String target = f[3].endsWith(".") ? f[3].substring(0, f[3].length() - 1) : f[3];
					best = new MinecraftServerAddress(target, Integer.parseInt(f[2]));
					bestPriority = priority;
				}
			}
			return best;
		} catch (NamingException | NumberFormatException e) {
			return null;
		} finally {
			// The close is attempted even after a failed lookup, and its own failure is ignored
			// because the result is already decided.
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
				}
			}
		}
	}

}
