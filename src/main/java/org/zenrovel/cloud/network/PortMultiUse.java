/*
 * Command-line entry point for a single-port multiplexer. It reads ports.ini, where the first
 * token is the port to open and each later whitespace-separated token is a service entry given to
 * putN$H. It then starts a PortRelay sharing the services map. If the file is missing it is
 * created empty; if it is missing or empty, usage is printed and the program exits. Afterwards it
 * reads console words forever, and "reload" rebuilds services from the file.
 */
package org.zenrovel.cloud.network;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class PortMultiUse {

	public static HostPortMap services = new HostPortMap();

	
	public static void main(String[] args) throws IOException {
		File f = new File("ports.ini");
		Scanner scn;
		int remp;
		// The empty file is created so the user has something to fill in before the next start.
		if(!f.exists()) {
			f.createNewFile();
			printUsage();
			return;
		}else if(f.length()<=0){
			printUsage();
			return;
		}else {
			scn = new Scanner(f);
			remp = scn.nextInt();
			System.out.println("端口复用程序V2.0");
			System.out.println("开放端口：" + remp);
			while (scn.hasNext()) {
				String s = scn.next();
				System.out.println(s);
				services.putN$H(s);
			}
			scn.close();
		}
		PortRelay pr = new PortRelay(remp, services);
		pr.start();
		System.out.println("提示：运行时输入reload可以重新加载配置文件，已经建立的TCP连接不受影响(暂不支持修改开放端口)");
		Scanner scn2=new Scanner(System.in);
		while(true) {
			String command = scn2.next();
			switch (command) {
			case "reload":
				// Clear and refill happen under the lock on services. The port number read again
				// into remp is not passed to the running relay.
				synchronized (services) {
					scn = new Scanner(f);
					services.clear();
					remp = scn.nextInt();

					while (scn.hasNext()) {
						String s = scn.next();
						System.out.println(s);
						services.putN$H(s);
					}
					scn.close();
				}
				break;
			default:
				break;
			}
		}
	}
	
	private static void printUsage() {

		System.out.println("请填写配置文件后再启动程序!");
		System.out.println("格式：");
		System.out.println("开放端口");
		System.out.println("服务协议1$服务地址1:服务端口1");
		System.out.println("服务协议2$服务地址2:服务端口2");
		System.out.println("......");
		System.out.println("服务协议n$服务地址n:服务端口n");
		System.out.println("DEFAULT$默认服务地址:默认服务端口");
		System.out.println("");
		System.out.println("按照顺序从上向下匹配，若都不是则匹配最后一个");
	}

}
