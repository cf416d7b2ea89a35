/*
 * Console server that loads ServerPropties, creates a KLALBController with the configured virtual
 * address and registers it as KLALB. It then opens the public bind and the local-service proxy, in
 * that order, and runs a command loop. On the bind address a protocol-detecting TCP listener and a
 * UDP listener turn each KLALB peer into a KLALBRemoteLink added to the controller. Other TCP
 * traffic is bridged to the local service. Static fields hold the listeners, proxy, settings and
 * controller shared by main, openPort, openLocalPort and reload.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Scanner;

import org.zenrovel.cloud.network.DatagramSocketListener;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ProtocolDetectorServerSocketFactory;
import org.zenrovel.cloud.network.ProtocolDetectorSocket;
import org.zenrovel.cloud.network.SocketBridge;
import org.zenrovel.cloud.network.SocketListener;
import org.zenrovel.cloud.network.SocketToSocketProxy;
import org.zenrovel.cloud.network.SocketType;
import org.zenrovel.cloud.network.klalb.ui.KLALBStateGUI2;

public class SimpleKLALBServer {
	static {
		// Registers the DETTCP socket type before main runs, so openPort can build a
		// protocol-detecting listener from the bind string.
		MultipurposeSocketAddress.getSocketTypeRegister().put("DETTCP", new SocketType(null, new ProtocolDetectorServerSocketFactory()));
	}
	public static KLALBStateGUI2 ksg;
	public static SocketListener tcpl;
	public static DatagramSocketListener udpl;
	public static ServerPropties sp;
	public static KLALBController kc;
	public static SocketToSocketProxy stsp;
	public static void main(String[] args) throws IOException {
		System.out.println("KLALB V3.3");
		sp=new ServerPropties();
		System.out.println("虚拟地址："+sp.getVirtualIP().getHostAddress());
		kc=new KLALBController(sp.getVirtualIP());
		kc.registerToProxyTypeAs("KLALB");
		System.out.println("开放端口："+sp.getBind());
		openPort(sp.getBind());
		System.out.println("本地服务："+sp.getLocal());
		openLocalPort(sp.getLocal());
		Scanner scn=new Scanner(System.in);
		while(true) {
			// next() returns one whitespace-free token, so parts[0] is the whole token, and a word
			// after a space arrives as a separate command.
			String input=scn.next();
			String[] parts=input.split(" ");
			switch(parts[0]) {
			case "help":
				System.out.println("state:查看线路状态");
				System.out.println("reload:重新加载线路配置");
				System.out.println("monitor:显示监视器图形界面");
				System.out.println("stop:退出程序");
				break;
			case "reload":
				reload();
				break;
			case "monitor":
				if(ksg==null) {
					ksg=new KLALBStateGUI2(kc);
				}
				ksg.setVisible(true);
				break;
			case "state":
				System.out.println("状态\t可靠性\t上传流量\t下载流量\t上传速度\t下载速度\t上传延迟\t下载延迟\t上传抖动\t下载抖动");
				synchronized(kc.getLines()) {
					for(var hostPort:kc.getLines().stream().filter(KLALBRemoteLink.class::isInstance).toList()) {
						System.out.println(hostPort.toString());
					}
				}
				break;
			case "stop":
				System.exit(0);
				break;
			default:
				System.out.println("未知命令，请输入help以查询指令说明");
			}
		}
	}
	static void openPort(String bip) throws IOException {
		// Closing the previous listeners lets reload move the public port; on the first call both
		// fields are null.
		if(tcpl!=null) {
			tcpl.close();
		}
		if(udpl!=null) {
			udpl.close();
		}
		MultipurposeSocketAddress mpsa=new MultipurposeSocketAddress(bip, "DETTCP");
		tcpl=new SocketListener(mpsa);
		tcpl.setCon(soc->{
			ProtocolDetectorSocket pds=(ProtocolDetectorSocket) soc;
			// Anything not detected as KLALB is bridged to the local service
			if(pds.getProtocolStack().isEmpty()||!pds.getProtocolStack().pop().getName().equals("KLALB")) {
				MultipurposeSocketAddress mpsa2=new MultipurposeSocketAddress(sp.getLocal());
				Socket s=null;
				try {
					s=mpsa2.connectSocket();
					// run() executes on the callback's thread, so the finally block closes both
					// sockets only after bridging returns.
					new SocketBridge(pds,s).run();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally {
					if(s!=null) {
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
				
				return;
			}
			KLALBRemoteLink krs=null;
			try {
				// Detected KLALB sockets become stream links added to the controller; if creating
				// the link throws, the error is printed and no line is added.
				krs=new KLALBRemoteLink(kc, new StreamKLALBPacketLink(pds));
				kc.addRemoteLine(krs);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		udpl=new DatagramSocketListener(new MultipurposeSocketAddress(bip, "UDP"));
		udpl.setCon((r)->{
			try {
				// Each value the UDP listener hands over becomes a datagram-based link, registered
				// the same way as TCP links.
				KLALBRemoteLink krl=new KLALBRemoteLink(kc, new SplitedDatagramKLALBPacketLink(r));
				kc.addRemoteLine(krl);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}
	/**
	 * Re-reads kserver.ini and re-opens bind (when it changed) and local; the virtual address stays
	 * as the running controller has it. A closed listener frees its port only once its accept
	 * thread wakes, so the same bind is not re-opened at once.
	 */
	static void reload() throws IOException {
		String bind=sp.getBind();
		sp.load();
		if(!sp.getBind().equals(bind)) {
			System.out.println("开放端口："+sp.getBind());
			openPort(sp.getBind());
		}
		System.out.println("本地服务："+sp.getLocal());
		// The local proxy is rebuilt on every reload, whether or not the address changed.
		openLocalPort(sp.getLocal());
	}
	static void openLocalPort(String bip) throws IOException {
		if(stsp!=null) {
			stsp.close();
		}
		MultipurposeSocketAddress mpsa=new MultipurposeSocketAddress(bip);
		// Listens on the wildcard address ::0 at port 23333 of the KLALB_Stream type, the port
		// clients target at the server's virtual address.
		stsp=new SocketToSocketProxy(new MultipurposeSocketAddress("KLALB_Stream", "::0", 23333), mpsa);
	}
	/**
	 * Returns the file's text with each line ending in a newline, or an empty string when opening
	 * or reading throws.
	 */
	private static String fileRead(String filePath){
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
