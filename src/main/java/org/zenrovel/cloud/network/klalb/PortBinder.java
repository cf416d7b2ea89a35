/*
 * Keeps three registries of consumers (bound local addresses, listening local addresses and
 * connected local-remote pairs) and uses them to pick the consumer for an incoming port-carrying
 * packet. bind assigns a free port when the consumer's local port is 0 and rejects an address-port
 * pair already in use; listen and connect simply register, and the un- methods remove by value.
 * Each map has its own write lock that serializes changes, while lookups read the concurrent maps
 * without locking.
 */
package org.zenrovel.cloud.network.klalb;

import com.google.gson.internal.Pair;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.zenrovel.cloud.network.IPv6SocketAddress;
import org.zenrovel.cloud.network.ipv6.IPv6Address;

public class PortBinder<T>
{
	/**
	 * This address is the local side of every incoming lookup, since a packet carries only ports.
	 */
	private IPv6Address selfAddress;

	public PortBinder(IPv6Address selfAddress)
	{
		this.selfAddress = selfAddress;
	}

	private ReentrantReadWriteLock bindMaplock = new ReentrantReadWriteLock();
	private Map<IPv6SocketAddress, BindableConsumer<T>> bindMap = new ConcurrentHashMap<>(2048);

	private ReentrantReadWriteLock listenMaplock = new ReentrantReadWriteLock();
	private Map<IPv6SocketAddress, BindableConsumer<T>> listenMap = new ConcurrentHashMap<>(2048);

	private ReentrantReadWriteLock connectMaplock = new ReentrantReadWriteLock();
	private Map<Pair<IPv6SocketAddress, IPv6SocketAddress>, BindableConsumer<T>> connectMap = new ConcurrentHashMap<>(
			2048);

	/**
	 * Holds the last port handed out; starting at 65535 makes the first automatic port 1.
	 */
	private volatile int portn = 65535;

	public void bind(BindableConsumer<T> bkc) throws BindException
	{
		bindMaplock.writeLock().lock();
		try
		{
			int oldPort = bkc.getLocalPort();

			// Port 0 asks for automatic allocation. Tracing a fresh binder: portn 65535 gives
			// startPort 1, then portn++ wraps to 1, which equals startPort, so cnt becomes 1, and
			// if port 1 is free on the consumer's address it is taken. If every port from 1 to
			// 65535 is busy, portn reaches startPort a second time, cnt becomes 2 and
			// BindException is thrown.
			if (oldPort == 0)
			{
				// pick the next free port, wrapping around once before giving up
				int startPort = portn + 1;
				if (startPort > 65535) startPort = 1;
				int cnt = 0;
				outer: while (true)
				{
					portn++;
					if (portn > 65535) portn = 1;
					if (portn == startPort)
					{ 
						cnt += 1;
						if (cnt > 1) throw new BindException("can't alloc port");
					}
					boolean flag = true;
					// A port counts as busy only on the same local address, so the same number may
					// be bound on different addresses.
					for (Iterator<IPv6SocketAddress> iterator = bindMap.keySet().iterator(); iterator.hasNext();)
					{
						IPv6SocketAddress bindableKLALBPacketConsumer = iterator.next();
						if (Objects.equals(IPv6Address.valueOf(bkc.getLocalInetAddress()),
								bindableKLALBPacketConsumer.getAddress())
								&& portn == bindableKLALBPacketConsumer.getPort())
						{
							flag = false;
							continue outer;
						}
					}
					if (flag)
					{
						bkc.setLocalPort(portn);
						break;
					}
				}
			}
			else
			{
				for (Iterator<IPv6SocketAddress> iterator = bindMap.keySet().iterator(); iterator.hasNext();)
				{
					IPv6SocketAddress bindableKLALBPacketConsumer = iterator.next();
					if (Objects.equals(IPv6Address.valueOf(bkc.getLocalInetAddress()),
							bindableKLALBPacketConsumer.getAddress())
							&& oldPort == bindableKLALBPacketConsumer.getPort())
					{
						throw new BindException(new StringBuilder("port ").append(oldPort).append(" is already bind!")
								.toString());
					}
				}
			}
			// The check and this put run under one write lock, so two concurrent binds cannot both
			// claim the same address and port.
			bindMap.put(new IPv6SocketAddress(IPv6Address.valueOf(bkc.getLocalInetAddress()), bkc.getLocalPort()), bkc);
		}
		finally
		{
			bindMaplock.writeLock().unlock();
		}
	}

	public void unbind(BindableConsumer<T> bkc)
	{
		bindMaplock.writeLock().lock();
		try
		{
			removeAsValue(bindMap, bkc);
		}
		finally
		{
			bindMaplock.writeLock().unlock();
		}

	}

	public void connect(BindableConsumer<T> bkc) throws BindException
	{
		connectMaplock.writeLock().lock();
		try
		{
			connectMap.put(new Pair<>(
					new IPv6SocketAddress(IPv6Address.valueOf(bkc.getLocalInetAddress()), bkc.getLocalPort()),
					new IPv6SocketAddress(IPv6Address.valueOf(bkc.getRemoteInetAddress()), bkc.getPort())), bkc);
		}
		finally
		{
			connectMaplock.writeLock().unlock();
		}
	}

	public void disconnect(BindableConsumer<T> bkc)
	{
		connectMaplock.writeLock().lock();
		try
		{
			removeAsValue(connectMap, bkc);
		}
		finally
		{
			connectMaplock.writeLock().unlock();
		}
	}

	public void listen(BindableConsumer<T> bkc) throws BindException
	{
		listenMaplock.writeLock().lock();
		try
		{
			listenMap.put(new IPv6SocketAddress(IPv6Address.valueOf(bkc.getLocalInetAddress()), bkc.getLocalPort()),
					bkc);
		}
		finally
		{
			listenMaplock.writeLock().unlock();
		}
	}

	public void unlisten(BindableConsumer<T> bkc)
	{
		listenMaplock.writeLock().lock();
		try
		{
			removeAsValue(listenMap, bkc);
		}
		finally
		{
			listenMaplock.writeLock().unlock();
		}
	}

	/**
	 * Removes every entry whose value equals obj, not just the first, so a consumer registered
	 * under several keys is removed from all of them.
	 */
	private static void removeAsValue(@SuppressWarnings("rawtypes") Map map, Object obj)
	{
		@SuppressWarnings("unchecked")
		Collection values = map.values();
		for (Iterator iterator = values.iterator(); iterator.hasNext();)
		{
			Object object = iterator.next();
			if (object.equals(obj))
			{
				iterator.remove();
			}
		}
	}

	/**
	 * Lookup order runs from most specific to least. It tries the connection matching both local
	 * and remote address-port, then a connection registered on the unspecified local address with
	 * the same remote, then a listener on the exact local address, then a listener on the
	 * unspecified address, and returns null when none matches; bindMap is not consulted.
	 */
	public BindableConsumer<T> distributePacketToConsumer(IPv6Address srcAddr, PortPacket packet)
	{
		int dst = packet.getDstPort();
		int src = packet.getSrcPort();
		IPv6SocketAddress local = new IPv6SocketAddress(selfAddress, dst);
		IPv6SocketAddress remote = new IPv6SocketAddress(srcAddr, src);
		BindableConsumer<T> bkc;

		bkc = connectMap.get(new Pair<>(local, remote));
		if (bkc != null)
		{
			return bkc;
		}

		IPv6SocketAddress localany = new IPv6SocketAddress(IPv6Address.UNSPECIFIED, dst);
		bkc = connectMap.get(new Pair<>(localany, remote));
		if (bkc != null)
		{
			return bkc;
		}

		bkc = listenMap.get(local);
		if (bkc != null)
		{
			return bkc;
		}
		bkc = listenMap.get(localany);
		if (bkc != null)
		{
			return bkc;
		}

		return null;
	}

	/**
	 * Scans the map's values, so the cost grows with the number of bound consumers.
	 */
	public boolean checkIsBind(BindableConsumer<T> bkc)
	{
		return bindMap.containsValue(bkc);
	}

	public boolean checkIsConnect(BindableConsumer<T> bkc, InetSocketAddress address) throws BindException
	{
		return connectMap.containsKey(new Pair<>(
				new IPv6SocketAddress(IPv6Address.valueOf(bkc.getLocalInetAddress()), bkc.getLocalPort()),
				IPv6SocketAddress.valueOf(address)));
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("connectMap： Local<->Remote\n");
		for (Map.Entry<Pair<IPv6SocketAddress, IPv6SocketAddress>, BindableConsumer<T>> p : connectMap.entrySet())
		{
			sb.append(p.getKey().first);
			sb.append("<->");
			sb.append(p.getKey().second);
			sb.append(" ");
			sb.append(p.getValue());
			sb.append('\n');
		}
		sb.append("bindMap： Local\n");
		for (Map.Entry<IPv6SocketAddress, BindableConsumer<T>> p : bindMap.entrySet())
		{
			sb.append(p);
			sb.append(" ");
			sb.append(p.getValue());
			sb.append('\n');
		}
		sb.append("listenMap： Local\n");
		for (Map.Entry<IPv6SocketAddress, BindableConsumer<T>> p : listenMap.entrySet())
		{
			sb.append(p);
			sb.append(" ");
			sb.append(p.getValue());
			sb.append('\n');
		}
		return sb.toString();
	}
}
