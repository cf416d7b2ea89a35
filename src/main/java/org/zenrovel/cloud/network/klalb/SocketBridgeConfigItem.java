/*
 * Holds a SocketBridge configuration made of a listen address, a map of bridge type names and a
 * host-to-address map, and turns it into a SocketToSocketProxy. createProxy copies the connect
 * entries into a fresh HostPortMap and builds one bridge factory per bridge entry. The entries
 * keyed "DEFAULT" become the default connect address and the default factory.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.zenrovel.cloud.network.DefaultMinecraftSocketBridgeFactory;
import org.zenrovel.cloud.network.DefaultSocketBridgeFactory;
import org.zenrovel.cloud.network.HostPortMap;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.Proxy;
import org.zenrovel.cloud.network.SocketBridgeFactory;
import org.zenrovel.cloud.network.SocketToSocketProxy;

public class SocketBridgeConfigItem extends KLALBConfigItem
{
	private MultipurposeSocketAddress Listen;
	private LinkedHashMap<String, String> Bridge = new LinkedHashMap<String, String>();
	private HostPortMap Connect = new HostPortMap();

	public SocketBridgeConfigItem(MultipurposeSocketAddress listen, LinkedHashMap<String, String> bridge,
			HostPortMap connect)
	{
		super("SocketBridge");
		Listen = listen;
		Bridge = bridge;
		Connect = connect;
	}
	public String toString()
	{
		return new StringBuilder("SocketBridgeConfigItem [Listen=").append(Listen).append(", Bridge=").append(Bridge)
				.append(", Connect=").append(Connect).append("]").toString();
	}

	/**
	 * A missing "DEFAULT" key yields null for the default address or factory, and that null is
	 * passed to the proxy as it is. An unknown bridge type aborts with IllegalArgumentException
	 * before any proxy is made.
	 */
	public Proxy createProxy(KLALBController controller) throws IOException
	{
		HostPortMap mapp = new HostPortMap();
		LinkedHashMap<String, SocketBridgeFactory> mapb = new LinkedHashMap<>();
		
		MultipurposeSocketAddress listenAddr = Listen;
		SocketBridgeFactory bridgeFactory = getDefaultBridgeFactory(Bridge,mapb,controller);
		MultipurposeSocketAddress connectAddr = getDefaultConnect(Connect,mapp);
		
		return new SocketToSocketProxy(listenAddr, new MultipurposeSocketAddress("0.0.0.0:0"), connectAddr, mapp, bridgeFactory, mapb);
	}
	
	private MultipurposeSocketAddress getDefaultConnect(HostPortMap connect, LinkedHashMap<String, MultipurposeSocketAddress> mapp)
	{
		connect.entrySet().forEach(en->mapp.put(en.getKey(), en.getValue()));
		return mapp.get("DEFAULT");
	}
	
	private SocketBridgeFactory getDefaultBridgeFactory(LinkedHashMap<String, String> bridge, LinkedHashMap<String, SocketBridgeFactory> mapp, KLALBController controller)
	{
		bridge.entrySet().forEach(en->mapp.put(en.getKey(), getFactoryByJobj(en.getValue(), controller)));
		return mapp.get("DEFAULT");
	}
	/**
	 * Types are matched by prefix, so any type beginning with SocketBridge gets a plain factory.
	 * MinecraftSocketBridge is 21 characters long, so substring(21) is the rest:
	 * MinecraftSocketBridge25565 yields port 25565, and a non-numeric rest throws
	 * NumberFormatException.
	 */
	private SocketBridgeFactory getFactoryByJobj(String type, KLALBController controller)
	{
		if(type.startsWith("SocketBridge"))
		{
			return new DefaultSocketBridgeFactory();
		}
		else if(type.startsWith("MinecraftSocketBridge"))
		{
			// the number following the type name is the port
			return new DefaultMinecraftSocketBridgeFactory(controller.getSelf().getAddress().toInet6Address(), Integer.parseInt(type.substring(21)));
		}
		else
		{
			throw new IllegalArgumentException(new StringBuilder("unknown SocketBridge type:").append(type).toString());
		}
	}
}
