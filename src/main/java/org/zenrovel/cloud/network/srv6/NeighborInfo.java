/*
 * Describes one link between a local address group and a neighbor, tagged with a locator, with
 * measured delays, minimum delays, current speeds and maximum speeds in both directions. Identity
 * rests on the three address groups alone, so the metrics can change without altering equality or
 * hash. Instances travel inside RouterInfo through writeToStream and readFromStream, which share a
 * fixed field order; the transient Neighbor context stays local and is never written.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;
import org.zenrovel.cloud.network.ipv6.Neighbor;

public class NeighborInfo implements Serializable {

	@Override
	public String toString() {
		return "NeighborInfo [local=" + local + ", neighbor=" + neighbor + ", locator=" + locator
				+ ", uploadDelay=" + uploadDelay + ", downloadDelay=" + downloadDelay + ", uploadSpeed="
				+ uploadSpeed + ", downloadSpeed=" + downloadSpeed + ", uploadSpeedMax=" + uploadSpeedMax
				+ ", downloadSpeedMax=" + downloadSpeedMax + "]";
	}

	private static final long serialVersionUID = 1L;


	private IPv6AddressGroup local;
	private IPv6AddressGroup neighbor;
	private IPv6AddressGroup locator;

	/**
	 * Transient and absent from the stream format, so an instance that was deserialized or read
	 * from a stream has a null context until setContext is called.
	 */
	private transient Neighbor context;

	/**
	 * Parameters follow the stream order: the three address groups, then upload and download
	 * delay, their minimums, speed, and maximum speed.
	 */
	public NeighborInfo(IPv6AddressGroup local, IPv6AddressGroup neighbor, IPv6AddressGroup locator,
			long uploadDelay, long downloadDelay,long uploadDelayMin,
			long downloadDelayMin,long uploadSpeed, long downloadSpeed, long uploadspeedmax, long downloadspeedmax) {
		super();
		this.local = local;
		this.neighbor = neighbor;
		this.locator = locator;
		this.uploadDelay = uploadDelay;
		this.downloadDelay = downloadDelay;
		this.uploadDelayMin=uploadDelayMin;
		this.downloadDelayMin= downloadDelayMin;
		this.uploadSpeed = uploadSpeed;
		this.downloadSpeed = downloadSpeed;
		this.uploadSpeedMax = uploadspeedmax;
		this.downloadSpeedMax = downloadspeedmax;
	}

	/**
	 * An instance from here has null address groups until readFromStream fills them; writeToStream
	 * before that throws NullPointerException at the first group.
	 */
	public NeighborInfo() {
	}

	public void setContext(Neighbor neighbor) {
		this.context = neighbor;
	}
	
	public Neighbor getContext() {
		return context;
	}

	public IPv6AddressGroup getNeighbor() {
		return neighbor;
	}

	public void setNeighbor(IPv6AddressGroup neighbor) {
		this.neighbor = neighbor;
	}

	public long getUploadDelay() {
		return uploadDelay;
	}

	public void setUploadDelay(long uploadDelay) {
		this.uploadDelay = uploadDelay;
	}

	public long getDownloadDelay() {
		return downloadDelay;
	}

	public void setDownloadDelay(long downloadDelay) {
		this.downloadDelay = downloadDelay;
	}

	public long getUploadSpeed() {
		return uploadSpeed;
	}

	public void setUploadSpeed(long uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}

	public long getDownloadSpeed() {
		return downloadSpeed;
	}

	public  long getUploadSpeedMax() {
		return uploadSpeedMax;
	}

	public void setUploadSpeedMax(long uploadSpeedMax) {
		this.uploadSpeedMax = uploadSpeedMax;
	}

	public  long getDownloadSpeedMax() {
		return downloadSpeedMax;
	}

	public void setDownloadSpeedMax(long downloadSpeedMax) {
		this.downloadSpeedMax = downloadSpeedMax;
	}

	public void setDownloadSpeed(long downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public IPv6AddressGroup getLocal() {
		return local;
	}

	public void setLocal(IPv6AddressGroup local) {
		this.local = local;
	}

	public IPv6AddressGroup getLocator() {
		return locator;
	}

	public void setLocator(IPv6AddressGroup locator) {
		this.locator = locator;
	}

	/**
	 * Hashes only local, locator and neighbor, matching equals; delays and speeds are left out, so
	 * updating metrics keeps an entry's place in hash-based collections.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(local, locator, neighbor);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a NeighborInfo.
		if (getClass() != obj.getClass())
			return false;
		NeighborInfo other = (NeighborInfo) obj;
		if (Objects.equals(local, other.local) && Objects.equals(locator, other.locator)
				&& Objects.equals(neighbor, other.neighbor)) {
			return true;
		}
		return false;
	}

	/**
	 * Layout: three address groups, then eight longs of 8 bytes each, 64 bytes after the groups.
	 * readFromStream reads the same order, so adding or reordering a field here means changing
	 * both.
	 */
	public void writeToStream(DataOutputStream out) throws IOException {
		local.writeToStream(out);
		neighbor.writeToStream(out);
		locator.writeToStream(out);
		out.writeLong(uploadDelay);
		out.writeLong(downloadDelay);
		out.writeLong(uploadDelayMin);
		out.writeLong(downloadDelayMin);
		out.writeLong(uploadSpeed);
		out.writeLong(downloadSpeed);
		out.writeLong(uploadSpeedMax);
		out.writeLong(downloadSpeedMax);
	}

	public void readFromStream(DataInputStream in) throws IOException {
		local = new IPv6AddressGroup(in);
		neighbor = new IPv6AddressGroup(in);
		locator = new IPv6AddressGroup(in);
		uploadDelay = in.readLong();
		downloadDelay = in.readLong();
		uploadDelayMin = in.readLong();
		downloadDelayMin = in.readLong();
		uploadSpeed = in.readLong();
		downloadSpeed = in.readLong();
		uploadSpeedMax = in.readLong();
		downloadSpeedMax = in.readLong();
	}
	
	/**
	 * The minimum delays have no setters; only the full constructor or readFromStream assigns
	 * them.
	 */
	public long getUploadDelayMin() {
		return uploadDelayMin;
	}
	
	public long getDownloadDelayMin() {
		return downloadDelayMin;
	}
	
	private long uploadDelay;
	
	private long downloadDelay;
	
	private long uploadDelayMin;
	
	private long downloadDelayMin;
	
	private long uploadSpeed;
	
	private long downloadSpeed;
	
	private long uploadSpeedMax;
	
	private long downloadSpeedMax;

}
