/*
 * Holds one router's advertisement: its locator, ASN, creation time and the list of its neighbor
 * links. writeToStream and readFromStream define the body that RouterInfoPacket carries after its
 * header, and the channel methods only wrap a channel in a data stream. Freshness is judged from
 * putTime, stamped when the object is constructed.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;

public class RouterInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private IPv6AddressGroup locator;

	public IPv6AddressGroup getLocator() {
		return locator;
	}

	public void setLocator(IPv6AddressGroup locator) {
		this.locator = locator;
	}

	public long getAsn() {
		return asn;
	}

	public void setAsn(long asn) {
		this.asn = asn;
	}

	/**
	 * Equality and hash use only the locator and neighbor list; since NeighborInfo equality
	 * ignores metrics, two advertisements differing only in delays, speeds, ASN or creation time
	 * compare equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(locator, neighborAddresses);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RouterInfo other = (RouterInfo) obj;
		if (Objects.equals(locator, other.locator)
				&& Objects.equals(neighborAddresses, other.neighborAddresses)) {
			return true;
		}
		return false;
	}

	private long asn;

	private List<NeighborInfo> neighborAddresses = new ArrayList<>();
	private long createTime;

	public long getCreateTime() {
		return createTime;
	}

	// 信息更新主要通过putTime来判断
	private long putTime = System.nanoTime();

	/**
	 * 10000_000000 ns is 10 seconds and 60_000_000000 ns is 60 seconds, both compared against the
	 * time elapsed since putTime.
	 */
	private static final long INFO_UPDATETIME = 10000_000000l;
	private static final long INFO_TIMEOUT = 60_000_000000l;
	public boolean checkUpdateTime() {
		if ((System.nanoTime() - putTime) > INFO_UPDATETIME) {
			
			return true;
		}
		return false;
	}
	public boolean checkTimeOut() {
		if ((System.nanoTime() - putTime) > INFO_TIMEOUT) {
			return true;
		}
		return false;
	}
	public boolean checkTimeOut(long timeout) {
		if ((System.nanoTime() - putTime) > timeout) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "RINFO [locator=" + locator + ", neighborAddresses=" + neighborAddresses + ", putTime="
				+ putTime + "]";
	}

	/**
	 * Returns the live list, so callers add neighbors through it; there is no separate add method.
	 */
	public List<NeighborInfo> getNeighborAddresses() {
		return neighborAddresses;
	}

	public RouterInfo(long createTime, IPv6AddressGroup locator, long asn) {
		this.createTime = createTime;
		this.locator = locator;
		this.asn = asn;
	}

	public RouterInfo() {
	}

	/**
	 * Layout: locator, then ASN and creation time as longs, a neighbor count as int, then each
	 * NeighborInfo in list order.
	 */
	public void writeToStream(DataOutputStream out) throws IOException {
		locator.writeToStream(out);
		out.writeLong(asn);
		out.writeLong(createTime);
		out.writeInt(neighborAddresses.size());
		for (NeighborInfo neighborInfo : neighborAddresses) {
			neighborInfo.writeToStream(out);
		}
	}

	protected void writeToChannel(WritableByteChannel channel) throws IOException {
		writeToStream(new DataOutputStream(Channels.newOutputStream(channel)));
	}

	/**
	 * Reading ends after the neighbor count's worth of entries, so the body is delimited by its
	 * own count rather than by length.
	 */
	protected void readFromChannel(ReadableByteChannel channel, long length) throws IOException {
		readFromStream(new DataInputStream(Channels.newInputStream(channel)));
	}

	public void readFromStream(DataInputStream in) throws IOException {
		locator = new IPv6AddressGroup(in);
		asn = in.readLong();
		createTime = in.readLong();
		int size = in.readInt();
		// A negative count is rejected; the neighbor list is then replaced, not appended to.
		if (size < 0)
			throw new IOException("invalid neighbor count: " + size);
		neighborAddresses = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			NeighborInfo nif = new NeighborInfo();
			nif.readFromStream(in);
			neighborAddresses.add(nif);
		}
	}
}
