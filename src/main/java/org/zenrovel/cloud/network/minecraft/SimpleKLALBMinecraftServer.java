/*
 * Runs a server that loads ServerPropties, starts a KLALBController on the configured virtual
 * address and opens two listeners. The public one uses the DETTCP type registered in the static
 * block: each accepted socket whose detected protocol is KLALB becomes a remote line of the
 * controller, and any other is bridged to the local Minecraft service. The second listens on
 * KLALB_Stream port 23333 and bridges each stream to that same local service. In both bridges the
 * local-to-client direction gets a MOTD inserter carrying the controller's own address and port
 * 23333. Console commands print line state or reload the settings.
 */
package org.zenrovel.cloud.network.minecraft;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Scanner;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ProtocolDetectorServerSocketFactory;
import org.zenrovel.cloud.network.ProtocolDetectorSocket;
import org.zenrovel.cloud.network.SocketListener;
import org.zenrovel.cloud.network.SocketType;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.klalb.KLALBRemoteLink;
import org.zenrovel.cloud.network.klalb.ServerPropties;
import org.zenrovel.cloud.network.klalb.StreamKLALBPacketLink;

public class SimpleKLALBMinecraftServer {

	/**
	 * tcpl is the public listener and tcpl2 the one on port 23333; each is closed and replaced
	 * when its open method runs again.
	 */
	public static SocketListener tcpl;
	public static SocketListener tcpl2;

	public static ServerPropties sp;
	public static KLALBController kc;

	static {
		// The static block runs when the class loads, before main, so DETTCP is registered before
		// openPort builds an address of that type.
		MultipurposeSocketAddress.getSocketTypeRegister().put("DETTCP", new SocketType(null, new ProtocolDetectorServerSocketFactory()));
	}

	public static void main(String[] args) throws IOException {
		System.out.println("KLALB[Minecraft版] V3.3");
		sp = new ServerPropties();

		System.out.println("虚拟地址：" + sp.getVirtualIP().getHostAddress());

		kc = new KLALBController(sp.getVirtualIP());
		kc.registerToProxyTypeAs("KLALB");
		System.out.println("开放端口：" + sp.getBind());
		openPort(sp.getBind());

		System.out.println("本地服务：" + sp.getLocal());
		openLocalPort(sp.getLocal());
		Scanner scn = new Scanner(System.in);

		while (true) {
			// next() returns one whitespace-free token, so split(" ") always gives that single
			// token, and "state x" is handled as "state" followed by the unknown command "x".
			String input = scn.next();
			String[] command = input.split(" ");
			switch (command[0]) {
			case "help":
				System.out.println("state:查看线路状态");
				System.out.println("reload:重新加载线路配置");
				break;
			case "reload":
				reload();
				break;
			case "state":
				System.out.println("状态\t可靠性\t上传流量\t下载流量\t上传速度\t下载速度\t上传延迟\t下载延迟\t上传抖动\t下载抖动");
				for (var hostPort : kc.getLines().stream().filter(KLALBRemoteLink.class::isInstance).toList()) {
					System.out.println(hostPort.toString());
				}
				break;
			default:
				System.out.println("未知命令，请输入help以查询指令说明");
			}
		}
	}

	/**
	 * Closes any previous public listener first; the callback then runs once for each accepted
	 * socket.
	 */
	private static void openPort(String bip) throws IOException {
		if (tcpl != null)
			tcpl.close();
		MultipurposeSocketAddress mpsa = new MultipurposeSocketAddress(bip, "DETTCP");
		tcpl = new SocketListener(mpsa);
		tcpl.setCon((soc) -> {
			// The cast depends on DETTCP producing ProtocolDetectorSocket instances; pop removes
			// the top protocol entry, and an empty stack goes to the bridge branch.
			ProtocolDetectorSocket pds = (ProtocolDetectorSocket) soc;
			// KLALB connections become remote lines; everything else is bridged to the local server
			if (!pds.getProtocolStack().isEmpty() && pds.getProtocolStack().pop().getName().equals("KLALB")) {
				KLALBRemoteLink krs = null;
				try {
					// If building the link fails, the error is printed and no line is added.
					krs = new KLALBRemoteLink(kc, new StreamKLALBPacketLink(pds));
					kc.addRemoteLine(krs);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// The local address is read from sp for each connection, so connections accepted
				// after a reload go to the new local service.
				MultipurposeSocketAddress mpsa2 = new MultipurposeSocketAddress(sp.getLocal());
				Socket s = null;
				try {
					s = mpsa2.connectSocket();
					MinecraftSocketBridge dsb = new MinecraftSocketBridge(pds, s);
					// Side A is the client and B the local service, so BA carries server replies;
					// the suppliers are lambdas, so the controller's address is read when the
					// inserter uses it.
					dsb.getBridgeBA().getTransformers().add(new KLALBJsonMotdInserter(()->{return kc.getSelf().getAddress();},()->{return 23333;}));
					// Both sockets are closed in the finally block once run returns or throws.
					dsb.run();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (s != null) {
						try {
							s.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						soc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Re-reads kserver.ini and re-opens bind (when it changed) and local; the virtual address stays
	 * as the running controller has it. A closed listener frees its port only once its accept
	 * thread wakes, so the same bind is not re-opened at once.
	 */
	static void reload() throws IOException {
		// The old bind is saved before load overwrites it; when it is unchanged, the existing
		// public listener keeps serving.
		String bind = sp.getBind();
		sp.load();
		if (!sp.getBind().equals(bind)) {
			System.out.println("开放端口：" + sp.getBind());
			openPort(sp.getBind());
		}
		System.out.println("本地服务：" + sp.getLocal());
		// The local listener is always reopened, because its callback holds the local address that
		// was resolved when it was opened.
		openLocalPort(sp.getLocal());
	}

	/**
	 * Whatever the argument, the listener binds KLALB_Stream on ::0 port 23333; bip only sets
	 * where accepted streams are forwarded, and it is resolved once here and captured by the
	 * callback.
	 */
	private static void openLocalPort(String bip) throws IOException {
		if (tcpl2 != null)
			tcpl2.close();
		MultipurposeSocketAddress mpsa = new MultipurposeSocketAddress(bip);
		tcpl2 = new SocketListener(new MultipurposeSocketAddress("KLALB_Stream","::0",23333));
		tcpl2.setCon((soc) -> {
			Socket s = null;
			try {
				s = mpsa.connectSocket();
				// TCP_NODELAY turns off Nagle's algorithm, so small game packets go to the local
				// service without being held back.
				s.setTcpNoDelay(true);
				MinecraftSocketBridge dsb = new MinecraftSocketBridge(soc, s);
				dsb.getBridgeBA().getTransformers().add(new KLALBJsonMotdInserter(()->{return kc.getSelf().getAddress();},()->{return 23333;}));
				dsb.run();
			} catch (UnknownHostException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					soc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Joins the file's lines, each followed by "\n"; on any exception it prints the trace and
	 * returns an empty string.
	 */
	private static String fileRead(String filePath) {
		BufferedReader bufferedReader = null;
		String returnInfo = "";
		try {
			File file = new File(filePath);
			FileReader reader = new FileReader(file);
			bufferedReader = new BufferedReader(reader);
			StringBuilder stringBuilder = new StringBuilder();
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			returnInfo = stringBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnInfo;
	}

}
