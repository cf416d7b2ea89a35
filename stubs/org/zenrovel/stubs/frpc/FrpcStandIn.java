/*
 * Reads the INI into ordered sections, then opens one loopback listener for each tcp section and
 * relays every accepted connection to the local service through two copy threads that share a
 * counter for closing.
 */
package org.zenrovel.stubs.frpc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for frpc (the frp tunnel client), which is an outside program and is not rebuilt. It is
 * not the project's code and does not use it.
 * <p>
 * Reads the INI named by {@code -c <file>} and does the local part for real, playing the server
 * side on loopback: for each tcp tunnel it listens on 127.0.0.1:remote_port and relays each
 * connection to local_ip:local_port. It never contacts server_addr. Log lines on stdout: a start
 * line, then per tunnel "[name] start proxy success" or "[name] start error: port already used".
 * Runs until killed.
 * <p>
 * Usage: {@code java org.zenrovel.stubs.frpc.FrpcStandIn -c frpc.ini} (see frpc_linux_amd64 beside
 * the stubs/frpc folder).
 */
public class FrpcStandIn {

	public static void main(String[] args) throws IOException, InterruptedException {
		String file = args.length >= 2 && args[0].equals("-c") ? args[1] : "frpc.ini";
		Map<String, Map<String, String>> ini = read(file);
		Map<String, String> common = ini.getOrDefault("common", Map.of());
		log("[I] frpc stand-in: config " + file + ", server " + common.get("server_addr") + ":"
				+ common.get("server_port") + " is not contacted, tunnels listen on loopback");
		for (Map.Entry<String, Map<String, String>> e : ini.entrySet()) {
			String name = e.getKey();
			Map<String, String> sec = e.getValue();
			if (name.equals("common"))
				continue;
			// frpc reports each proxy after a server round trip; callers rely on that gap.
			Thread.sleep(300);
			String type = sec.getOrDefault("type", "tcp");
			// Real frpc also runs udp, http, https, stcp and other proxy types, while this stub
			// starts only tcp sections and logs an error for the rest.
			if (!type.equals("tcp")) {
				log("[W] [" + name + "] start error: type " + type + " not supported by the stand-in");
				continue;
			}
			ServerSocket ss;
			try {
				ss = new ServerSocket(Integer.parseInt(sec.getOrDefault("remote_port", "0")), 50,
						InetAddress.getLoopbackAddress());
			} catch (BindException ex) {
				log("[W] [" + name + "] start error: port already used");
				continue;
			}
			String host = sec.getOrDefault("local_ip", "127.0.0.1");
			int port = Integer.parseInt(sec.get("local_port"));
			Thread.ofPlatform().name("accept " + name).start(() -> accept(ss, host, port));
			log("[I] [" + name + "] start proxy success, remote port " + ss.getLocalPort());
		}
		// Like frpc, it stays up after a failed proxy; the caller kills it.
		Thread.currentThread().join();
	}

	private static void log(String s) {
		System.out.println(s);
		System.out.flush();
	}

	/** Sections in file order, keys trimmed; lines starting with # or ; are comments. */
	static Map<String, Map<String, String>> read(String file) throws IOException {
		Map<String, Map<String, String>> ini = new LinkedHashMap<>();
		Map<String, String> sec = null;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			for (String s; (s = br.readLine()) != null;) {
				s = s.strip();
				int i = s.indexOf('=');
				if (s.startsWith("[") && s.endsWith("]"))
					ini.put(s.substring(1, s.length() - 1).strip(), sec = new LinkedHashMap<>());
				else if (sec != null && i > 0 && !s.startsWith("#") && !s.startsWith(";"))
					sec.put(s.substring(0, i).strip(), s.substring(i + 1).strip());
			}
		}
		return ini;
	}

	private static void accept(ServerSocket ss, String host, int port) {
		while (true) {
			try {
				Socket in = ss.accept();
				Socket out;
				try {
					out = new Socket(host, port);
				} catch (IOException e) {
					log("[W] connect to local service " + host + ":" + port + " error: " + e.getMessage());
					in.close();
					continue;
				}
				AtomicInteger open = new AtomicInteger(2);
				pump(in, out, open);
				pump(out, in, open);
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Copies a to b, then half-closes b; the second direction to end closes both. */
	private static void pump(Socket a, Socket b, AtomicInteger open) {
		Thread.ofPlatform().daemon().start(() -> {
			try {
				a.getInputStream().transferTo(b.getOutputStream());
				b.shutdownOutput();
			} catch (IOException e) {
				open.set(1); // reset: close both now
			}
			if (open.decrementAndGet() <= 0) {
				try {
					a.close();
					b.close();
				} catch (IOException e) {
					// closing
				}
			}
		});
	}
}
