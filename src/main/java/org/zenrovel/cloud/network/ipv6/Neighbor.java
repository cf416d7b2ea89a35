/*
 * Holds a neighbor's address and locator together with a monitor and an optional bandwidth
 * distributer. equals and hashCode use only the address and the locator, so two neighbors that
 * differ only in monitor or distributer are equal and collapse into one entry in a set or map.
 */
package org.zenrovel.cloud.network.ipv6;

import java.net.Inet6Address;
import java.util.Objects;

import org.zenrovel.cloud.network.monitor.MonitorData;
import org.zenrovel.cloud.network.te.BandwidthDistributer;

public class Neighbor {
	private IPv6AddressGroup address;
	private IPv6AddressGroup locator;
	private MonitorData monitor;
	/**
	 * Stays null when the three-argument constructor is used.
	 */
	private BandwidthDistributer<Inet6Address> bandwidthDistributer;
	public MonitorData getMonitor() {
		return monitor;
	}
	public IPv6AddressGroup getAddress() {
		return address;
	}
	public IPv6AddressGroup getLocator() {
		return locator;
	}
	
	public BandwidthDistributer<Inet6Address> getBandwidthDistributer() {
		return bandwidthDistributer;
	}
	public Neighbor(IPv6AddressGroup address, IPv6AddressGroup locator, MonitorData monitor) {
		super();
		this.address = address;
		this.locator = locator;
		this.monitor = monitor;
	}
	
	public Neighbor(IPv6AddressGroup address, IPv6AddressGroup locator, MonitorData monitor2,
			BandwidthDistributer<Inet6Address> bandwidthDistributer) {
		this(address, locator, monitor2);
		this.bandwidthDistributer = bandwidthDistributer;
	}
	@Override
	public String toString() {
		return new StringBuilder("Neighbor [address=").append(address).append(", locator=").append(locator)
				.append(", monitor=").append(monitor).append("]").toString();
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(address,locator);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes are compared exactly, an instance of a subclass never equals a plain
		// Neighbor.
		if (getClass() != obj.getClass())
			return false;
		Neighbor other = (Neighbor) obj;
		if (Objects.equals(address, other.address) && Objects.equals(locator, other.locator)) {
			return true;
		}
		return false;
	}
}
