/*
 * Starts the KLALB node and then runs an interactive console. Startup initialises the UI
 * environment and loads klalb-config.json from the working directory. It prints the node's
 * address, opens the monitor window unless the config sets nogui, and binds a virtual server
 * socket on port 4564 that answers each connection with a Kperf run. The console loop then reads
 * commands from standard input until exit or end of input. UI failures are printed and never stop
 * startup.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.SocketChannelListener;
import org.zenrovel.cloud.network.ipv6.IPv6NetworkLink;
import org.zenrovel.cloud.network.ipv6.RouteItem;
import org.zenrovel.cloud.network.klalb.ui.KLALBStateGUI3;
import org.zenrovel.cloud.network.klalb.ui.UIEnv;
import org.zenrovel.cloud.network.perf.Kperf;
import org.zenrovel.cloud.network.perf.NodeBenchmark;
import org.zenrovel.debug.TimeDebugger;
import org.zenrovel.membandboost.MembandBenchmark;
import org.zenrovel.membandboost.ObjectPoolBandwidthTest;

public class KLALBMain {
	
	/**
	 * Created on the first openGUI call and reused afterwards, so reopening the monitor shows the
	 * same window.
	 */
	public static KLALBStateGUI3 ksg;

	public static void main(String[] args) throws IOException {
		// Throwable is caught so that any failure here, Errors included, is printed and startup
		// continues without the UI.
		try {
			UIEnv.inituie();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		System.out.println("KLALB V3.6.0");
		Scanner scn = new Scanner(System.in);
		TimeDebugger dtb = new TimeDebugger();
		dtb.putTime("Start");
		File configJson = new File("klalb-config.json");
		KLALBProxySystem proxySystem = new KLALBProxySystem();
		dtb.putTime("Create");
		// Must run before getKlalbController and getControllerConfig below, which read the loaded
		// state.
		proxySystem.loadConfigJson(configJson);
		dtb.putTime("Load");
		System.out.println("=".repeat(65));
		System.out.println("  - IPv6 Address / End SID: " + proxySystem.getKlalbController().getSelf().getAddress());
		System.out.println("=".repeat(65));
		try {
			if (!proxySystem.getControllerConfig().isNogui()) {
				openGUI(proxySystem);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		dtb.putTime("UI");
		// Opened on the controller's virtual network and bound to the wildcard address "::0" on
		// port 4564.
		ServerSocketChannel kpsvr = KLALBVirtualServerSocketChannel.open(proxySystem.getKlalbController());
		kpsvr.bind(new InetSocketAddress("::0", 4564));
		SocketChannelListener stlr = new SocketChannelListener(kpsvr);
		// Each accepted channel is wrapped as a packet link and benchmarked; an IOException is
		// printed and affects only that connection.
		stlr.setCon(scl -> {
			try {
				Kperf kp = new Kperf(new StreamChannelKLALBPacketLink(scl,false));
				kp.startPerfing();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		});
		System.out.println("Done!");
		while (true) {
			System.out.print("KLALB>");
			try {
				// nextLine throws NoSuchElementException at end of input, which the outer catch
				// turns into a clean exit.
				String s = scn.nextLine();
				String tri = s.trim();
				if (tri.isEmpty())
					continue;
				// Splitting on a single space keeps empty tokens, so "links-add  a:1" with two
				// spaces gives ["links-add", "", "a:1"] and passes an empty address.
				String[] sc = tri.split(" ");
				switch (sc[0]) {
				case "help":
				case "?":
					System.out.println("  help / ?: see help");
					System.out.println("  monitor: show monitor GUI");
					System.out.println("  links-state: query link states");
					System.out.println("  links-add <addr:port>: add link");
					System.out.println("  links-remove <addr:port>: remove link");
					System.out.println("  links-reconnect: reconnect all link");
					System.out.println("  kltp-state: query kltp states");
					System.out.println("  route: display internal route table");
					System.out.println("  kperf <addr:port>: performance benchmark");
					System.out.println("  exit: Exit");
					break;
				case "exit":
					System.out.println("Exited.");
					System.exit(0);
					break;
				case "monitor":
					try {
						openGUI(proxySystem);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					break;
				case "links-state":
					System.out.println("links state：");
					System.out.println("state\tspd↑\tspd↓\tPPS↑\tPPS↓\tdelay↑\tdelay↓\tjitter↑\tjitter↓");
					// Holds the lines collection's monitor while iterating; only KLALBRemoteLink
					// entries are printed.
					synchronized (proxySystem.getKlalbController().getLines()) {
						for (IPv6NetworkLink link : proxySystem.getKlalbController().getLines()) {
	
							if (link instanceof KLALBRemoteLink) {
								KLALBRemoteLink hostPort = (KLALBRemoteLink) link;
								System.out.println(hostPort.toString());
							}
						}
					}

					break;
				case "links-add":
					if (sc.length >= 2) {
						MultipurposeSocketAddress mpsa = new MultipurposeSocketAddress(sc[1]);
						// An empty result means nothing new was added, which is reported as the
						// link already existing.
						List<KLALBRemoteLink> addl = proxySystem.getKlalbController().addRemoteLines(mpsa);
						if (addl.isEmpty()) {
							System.out.println("link already exist!");
							break;
						}
						for (KLALBRemoteLink klalbRemoteLine : addl) {
							System.out.println("Successfully added: " + klalbRemoteLine.getName());
						}

					} else {
						System.out.println("Input Address:port");
					}
					break;
				case "links-reconnect":
					System.out.println("Trying to reconnect all links.");
					proxySystem.getKlalbController().reconnectImmediately();
					break;
				case "links-remove":
					if (sc.length >= 2) {
						MultipurposeSocketAddress mpsa = new MultipurposeSocketAddress(sc[1]);
						List<KLALBRemoteLink> rmvl = proxySystem.getKlalbController().removeRemoteLines(mpsa);
						if (rmvl.isEmpty()) {
							System.out.println("No matched link has been found.");
							break;
						}
						for (KLALBRemoteLink klalbRemoteLine : rmvl)
							System.out.println("Successfully removed: " + klalbRemoteLine.getName());
					} else {
						System.out.println("Invalid arguments.");
					}
					break;
				case "kltp-state":
					System.out.println(proxySystem.getKlalbController().getKLTPregister().toString());
					break;
				case "route":
					// Sorting a copy leaves the router's own table order untouched; the sort uses
					// RouteItem's natural ordering.
					List<RouteItem> lri = new ArrayList<RouteItem>(
							proxySystem.getKlalbController().getIpv6Router().getCurrentRouteTabel());
					Collections.sort(lri);
					System.out.println("Route Table:");
					System.out.println("Prefix\tProtocol\tPref\tCost\tFlag\tNext Hop\tInterface");
					for (RouteItem routeItem : lri) {
						System.out.println(routeItem.getDestination() + "\t" + routeItem.getProto() + "\t"
								+ routeItem.getPre() + "\t" + routeItem.getCost() + "\t" + routeItem.getFlag() + "\t"
								+ routeItem.getNexthop() + "\t" + routeItem.getDestlink().getName());
					}
					break;
				case "kperf":
					if (sc.length >= 2) {
						MultipurposeSocketAddress mpsa = new MultipurposeSocketAddress(sc[1]);
						Kperf kp = new Kperf(mpsa);
						kp.startPerfing();
					} else {
						System.out.println("Invalid arguments.");
					}
					break;
				case "nodebenchmark":
					// Defaults to 100 nodes. A non-numeric argument makes parseInt throw
					// NumberFormatException, which the RuntimeException handler reports before the
					// loop continues.
					int nodenumber = 100;
					if (sc.length >= 2) {
						nodenumber = Integer.parseInt(sc[1]);
					}
					NodeBenchmark nbc = new NodeBenchmark(proxySystem.getKlalbController(), nodenumber);
					nbc.startPerfing();
					break;
				case "membandbenchmark":
					// Passes the program's own command-line arguments to the benchmark.
					MembandBenchmark.main(args);
					break;
				case "memqueuebenchmark":
					ObjectPoolBandwidthTest.main(args);
					break;
				default:
					System.out.println("Unknown command. See \"help\" or \"?\".");
				}
			} catch (NoSuchElementException err) {
				System.out.println("Exited.");
				System.exit(0);
			} catch (RuntimeException e) {
				System.out.println("Exception Occured!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts a new thread on each call, which creates the window only when none exists and then
	 * makes it visible. Failures inside that thread stay on it, so the callers' catch blocks only
	 * see errors from starting the thread.
	 */
	private static void openGUI(KLALBProxySystem proxySystem) throws RuntimeException {
		Thread t = new Thread(() -> {
			if (ksg == null) {
				ksg = proxySystem.getKLALBGUI();
			}
			ksg.setVisible(true);
		});
		t.start();
	}

}
