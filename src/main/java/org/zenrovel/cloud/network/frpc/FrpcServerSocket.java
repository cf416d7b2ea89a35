/*
 * Wraps a ServerSocket so that binding it also sets up an frpc tunnel that forwards a remote port
 * to this socket. bind picks a tunnel section from the FrpcIni, binds locally, writes the bound IP
 * and port back into that section, then starts an FrpcProcess from the serialized ini. The tunnel
 * getters read the same ini and return null or -1 until the socket is bound. close stops that
 * process before closing the socket.
 */
package org.zenrovel.cloud.network.frpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;

public class FrpcServerSocket extends ServerSocket {

	/**
	 * Created by bind once the ini is registered, and destroyed by close.
	 */
	private FrpcProcess frpc;
	private FrpcIni frpcini;
	/**
	 * Section name inside frpcini; if it is null when bind runs, the first non-"common" key is
	 * chosen.
	 */
	private String tunnel;
	
	public FrpcServerSocket() throws IOException {
		super();
	}
	
	public FrpcServerSocket(FrpcIni frpcini, int port, int backlog, InetAddress bindAddr) throws IOException {
		// Assigned before bind because the overridden bind reads frpcini; the implicit super()
		// leaves the socket unbound, so binding happens only here.
		this.frpcini = frpcini;
		if (port < 0 || port > 0xFFFF)
            throw new IllegalArgumentException("Port value out of range: " + port);
        // A backlog of zero or less falls back to 50, the same default the one-argument bind
        // passes.
        if (backlog < 1)
          backlog = 50;
        try {
            bind(new InetSocketAddress(bindAddr, port), backlog);
        } catch(IOException | SecurityException e) {
            // Closing on failure also destroys any frpc process bind may already have started.
            close();
            throw e;
        }
	}
	
	public FrpcServerSocket(FrpcIni frpcini, int port, int backlog) throws IOException {
		this(frpcini, port, backlog, null);
	}
	
	public FrpcServerSocket(FrpcIni frpcini, int port) throws IOException {
		this(frpcini, port, 50, null);
	}
	
	public FrpcServerSocket(FrpcIni frpcini) throws IOException {
		// Port 0 lets the system choose a free port, and bind then registers that actual port in
		// the ini.
		this(frpcini, 0, 50, null);
	} 
	
	protected FrpcServerSocket(SocketImpl impl) {
		super(impl);
	}
	
	public void bind(SocketAddress endpoint) throws IOException {
		bind(endpoint, 50);//默认挂载队列长度
	}

	public String getTunnelHost() {
		if(!isBound()) {
			return null;
		}
		return frpcini.getServerAddr();
	}
	
	public InetAddress getTunnelInetAddress() throws UnknownHostException {
		if(!isBound()) {
			return null;
		}
		return InetAddress.getByName(frpcini.getServerAddr());
	}
	
	public int getTunnelPort() {
		if(!isBound()) {
			return -1;
		}
		return frpcini.getRemotePort(tunnel);
	}
	
	public MultipurposeSocketAddress getTunnelSocketAddress() {
		if(!isBound()) {
			return null;
		}
		// Protocol type is uppercased from the tunnel section; host and port come from the server
		// address and the tunnel's remote port.
		return new MultipurposeSocketAddress(frpcini.getType(tunnel).toUpperCase(), getTunnelHost(), getTunnelPort());
	}
	
	public void bind(SocketAddress endpoint, int backlog) throws IOException {
		if(frpcini != null) {
			if(tunnel == null) {
				// Takes the first key returned by keySet that is not "common", so which one wins
				// depends on FrpcIni's key order.
				Set<String> keys = frpcini.keySet();
				Iterator<String> iterator = keys.iterator();
				while(iterator.hasNext()) {
					String key = iterator.next();
					if(!key.equals("common")) {
						tunnel = key;
						break;
					}
				}
				if(tunnel == null) {
					throw new IllegalArgumentException("cant found avaliable tunnel!");
				}
			}
		    // Must bind before registering, since getLocalPort is only meaningful afterwards (for
		    // example, port 0 becomes a chosen port such as 54321).
		    super.bind(endpoint, backlog);
			//进行一次注册
			InetAddress localAddress = ((InetSocketAddress)endpoint).getAddress();
			frpcini.setLocalIP(tunnel, localAddress.isAnyLocalAddress() ? "127.0.0.1" : localAddress.getHostAddress());
			frpcini.setLocalPort(tunnel, this.getLocalPort());
			frpcini.setConnectServerLocalIp(((InetSocketAddress)endpoint).getAddress().getHostAddress());//尝试使用localIp保持连接
			// Starts frpc with the whole ini text, which now holds the local IP and port just
			// written.
			frpc = new FrpcProcess(frpcini.storeToString());
		} else {
			super.bind(endpoint, backlog);
		}
	}

	public FrpcIni getFrpcini() {
		return frpcini;
	}

	public void setFrpcini(FrpcIni frpcini) {
		this.frpcini = frpcini;
	}

	public String getTunnel() {
		return tunnel;
	}

	public void setTunnel(String tunnel) {
		this.tunnel = tunnel;
	}

	public void close() throws IOException {
		// Null when the socket was never bound with an ini, in which case there is no process to
		// stop.
		if(frpc != null) {
			frpc.destroy();
		}
		super.close();
	}
	
	public static void main(String[] args) throws IOException {
		String config = "\t\t\t\t[common]\n" + 
				"server_addr = us.afrps.cn\n" + 
				"server_port = 7000\n" + 
				"token = YOUR_TOKEN\n" + 
				"protocol=kcp\n" + 
				"[test5]\n" + 
				"type = tcp\n" + 
				"local_ip = 127.0.0.1\n" + 
				"local_port = 7461\n" + 
				"remote_port = 49966\n" + 
				"use_encryption = true\n" + 
				"use_compression = true\n";
		FrpcIni ini = new FrpcIni(config);
		FrpcServerSocket s = new FrpcServerSocket(ini);
		System.out.println(s.getTunnelSocketAddress());
		// Blocks until a connection arrives through the tunnel or locally.
		System.out.println(s.accept());
	}
	
}
