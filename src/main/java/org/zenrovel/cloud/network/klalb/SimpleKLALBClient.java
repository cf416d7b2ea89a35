/*
 * Console client that reads the server and local addresses from klalbclient.ini and registers a
 * KLALBController as proxy type KLALB. It asks the controller for the virtual IPv6 address behind
 * the server address, then proxies the local address to port 23333 of that virtual address over
 * KLALB_Stream, the port the server's local-service listener uses. After that it reads console
 * commands line by line until stop.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Scanner;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.SocketToSocketProxy;
import org.zenrovel.cloud.network.klalb.ui.KLALBStateGUI2;
import org.zenrovel.util.AutoProperties;

public class SimpleKLALBClient {
	public static KLALBStateGUI2 ksg;
	public static void main(String[] args) throws UnknownHostException, IOException {
		System.out.println("KLALB V3.3");
		Scanner scn=new Scanner(System.in);
		Properties def=new Properties();
		def.setProperty("server", "");
		def.setProperty("local", "");
		AutoProperties ap=new AutoProperties(new File("klalbclient.ini"), def);
		KLALBController kc=new KLALBController();
		kc.registerToProxyTypeAs("KLALB");
		MultipurposeSocketAddress msa=new MultipurposeSocketAddress(ap.getProperty("server"));
		// This must resolve before vmsa is built, because the proxy targets the server's virtual
		// address rather than its real socket address.
		Inet6Address vad=kc.getRemoteVaddrBySocketAddress(msa);
		MultipurposeSocketAddress vmsa=new MultipurposeSocketAddress("KLALB_Stream", new InetSocketAddress(vad,23333));
		System.out.println("连接成功："+ap.getProperty("server"));
		SocketToSocketProxy stsp=new SocketToSocketProxy(new MultipurposeSocketAddress(ap.getProperty("local")), vmsa);
		while(true) {
			String input=scn.nextLine();
			switch(input) {
			case "help":
				System.out.println("help:查看命令使用说明");
				System.out.println("state:查看线路状态");
				System.out.println("reconnect:所有离线线路跳过重连等待时间立即尝试重连");
				System.out.println("monitor:显示监视器图形界面");
				System.out.println("stop:退出程序");
				break;
			case "monitor":
				// The monitor window is built on the first monitor command and reused after that.
				if(ksg==null) {
					ksg=new KLALBStateGUI2(kc);
				}
				ksg.setVisible(true);
				break;
			case "reconnect":
				kc.reconnectImmediately();
				break;
			case "state":
				System.out.println("状态\t可靠性\t上传流量\t下载流量\t上传速度\t下载速度\t上传延迟\t下载延迟\t上传抖动\t下载抖动");
				// Holding the lines collection's monitor while copying out the KLALBRemoteLink
				// entries keeps the listing consistent with writers that lock the same object.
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
				System.out.println("未知命令，请输入help以查询命令说明");
			}
		}
	}
}
