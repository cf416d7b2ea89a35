/*
 * Runs a console client that reads the server and local addresses from klalbclient.ini, pings the
 * server and exits if the ping reports no KLALB version. It then asks the controller for the
 * server's virtual address, links the local address to that address on the port the ping reported,
 * and loops over console commands.
 */
package org.zenrovel.cloud.network.minecraft;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Scanner;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.SocketToSocketProxy;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.klalb.KLALBRemoteLink;
import org.zenrovel.cloud.network.klalb.ui.KLALBStateGUI2;
import org.zenrovel.util.AutoProperties;

public class SimpleKLALBMinecraftClient {

	/**
	 * Created on the first monitor command and reused by later ones.
	 */
	public static KLALBStateGUI2 ksg;

	public static void main(String[] args) throws UnknownHostException, IOException {
		System.out.println("KLALB V3.3");
		Scanner scn = new Scanner(System.in);

		Properties def = new Properties();
		def.setProperty("server", "");
		def.setProperty("local", "");
		AutoProperties ap = new AutoProperties(new File("klalbclient.ini"), def);

		KLALBController kc = new KLALBController();
		kc.registerToProxyTypeAs("KLALB");

		MinecraftServerAddress msa = MinecraftServerAddress.findAddress(ap.getProperty("server"));
		MinecraftServerPinger msp = new MinecraftServerPinger(msa);
		// A null KLALB version counts as no support; the one-second sleep leaves the message on
		// screen before exit.
		if (msp.getKlalbversion() == null) {
			System.out.println("服务器不支持加速！！");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.exit(0);
		}
		Inet6Address vad = kc.getRemoteVaddrBySocketAddress(msa);

		// The virtual endpoint uses the KLALB_Stream socket type with the port taken from the ping
		// reply.
		MultipurposeSocketAddress vmsa = new MultipurposeSocketAddress("KLALB_Stream", new InetSocketAddress(vad, msp.getKlalbvport()));

		System.out.println("连接成功：" + ap.getProperty("server"));

		// Links the configured local address to vmsa; the reference is not kept, so nothing here
		// can close it later.
		new SocketToSocketProxy(new MultipurposeSocketAddress(ap.getProperty("local")), vmsa);

		while (true) {
			// The whole line is matched as typed, so "state " with a trailing space falls to the
			// unknown-command message.
			String line = scn.nextLine();
			switch (line) {
			case "help":
				System.out.println("help:查看命令使用说明");
				System.out.println("state:查看线路状态");
				System.out.println("reconnect:所有离线线路跳过重连等待时间立即尝试重连");
				System.out.println("monitor:显示监视器图形界面");
				System.out.println("stop:退出程序");
				break;
			case "state":
				System.out.println("状态\t可靠性\t上传流量\t下载流量\t上传速度\t下载速度\t上传延迟\t下载延迟\t上传抖动\t下载抖动");
				// Holding the lines collection's lock while filtering keeps other code that locks
				// it from changing the list during the print.
				synchronized (kc.getLines()) {
					for (var hostPort : kc.getLines().stream().filter(KLALBRemoteLink.class::isInstance).toList()) {
						System.out.println(hostPort.toString());
					}
				}
				break;
			case "reconnect":
				kc.reconnectImmediately();
				break;
			case "monitor":
				if (ksg == null)
					ksg = new KLALBStateGUI2(kc);
				ksg.setVisible(true);
				break;
			case "stop":
				// Exits the JVM, so the break after it is never reached.
				System.exit(0);
				break;
			default:
				System.out.println("未知命令，请输入help以查询命令说明");
			}
		}
	}

}
