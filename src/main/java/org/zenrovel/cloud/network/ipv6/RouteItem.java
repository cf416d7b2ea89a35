/*
 * Describes one IPv6 route, with its destination prefix, next hop, outgoing link, protocol,
 * preference, cost and flag. Equality and hashing use only cost, destination, flag, preference and
 * protocol, while ordering sorts by destination, then preference, then cost. The cost can be
 * refreshed from an optional supplier through updateCost, and ECMPequals groups routes whose
 * prefix length and preference match.
 */
package org.zenrovel.cloud.network.ipv6;

import java.util.Objects;
import java.util.function.Supplier;

public class RouteItem implements Comparable<RouteItem>,Cloneable{
	private IPv6AddressGroup destination;
	private IPv6Address nexthop;
	private IPv6NetworkLink destlink;
	private String proto;
	private int pre;
	private long cost;
	private String flag;
	/**
	 * Optional source of a fresh cost; null when the eight-argument constructor is used, which
	 * makes updateCost do nothing.
	 */
	private Supplier<Long> costSupplier;
	private boolean isLoopback;
	public String getFlag() {
		return flag;
	}
	
	/**
	 * Uses the same fields as equals, so routes differing only in next hop, link or loopback are
	 * equal with equal hashes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(cost, destination, flag, pre, proto);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null){
			return false;
		}			
		if (getClass() != obj.getClass()){
			return false;
		}
		RouteItem other = (RouteItem) obj;
		if (cost == other.cost && Objects.equals(destination, other.destination) && Objects.equals(flag, other.flag)
				&& pre == other.pre 
				&& Objects.equals(proto, other.proto)
				){
			return true;
		}else{
			return false;
		}
	}

	
	public RouteItem(IPv6AddressGroup destination, IPv6Address nexthop, IPv6NetworkLink destlink, String proto, int pre,
			long cost,String flag,boolean isLoopback) {
		super();
		this.destination = destination;
		this.nexthop = nexthop;
		this.destlink = destlink;
		this.proto = proto;
		this.pre = pre;
		this.cost = cost;
		this.flag = flag;
		this.isLoopback = isLoopback;
	}	
	
	public RouteItem(IPv6AddressGroup destination, IPv6Address nexthop, IPv6NetworkLink destlink, String proto, int pre,
			long cost, Supplier<Long> costSupplier,String flag,boolean isLoopback) {
		super();
		this.destination = destination;
		this.nexthop = nexthop;
		this.destlink = destlink;
		this.proto = proto;
		this.pre = pre;
		this.cost = cost;
		this.costSupplier = costSupplier;
		this.flag = flag;
		this.isLoopback = isLoopback;
	}	
	
	
	public IPv6AddressGroup getDestination() {
		return destination;
	}
	public IPv6Address getNexthop() {
		return nexthop;
	}
	public IPv6NetworkLink getDestlink() {
		return destlink;
	}
	public String getProto() {
		return proto;
	}
	public int getPre() {
		return pre;
	}
	
	public boolean isLoopback() {
		return isLoopback;
	}

	/**
	 * Calls getName on the link, so destlink must be non-null here.
	 */
	@Override
	public String toString() {
		return new StringBuilder()
				.append(getDestination())
				.append("\t")
				.append(getProto())
				.append("\t").append(getPre()).append("\t").append(getCost())
				.append("\t").append(getFlag())
				.append("\t")
				.append(getNexthop())
				.append("\t").append(getDestlink().getName())
				.toString();
	}

	public long getCost() {
		return cost;
	}
	
	/**
	 * For the same destination, preference 10 sorts before 20; cost only breaks ties when
	 * preferences match.
	 */
	public int compareTo(RouteItem o) {
		int v1 = this.destination.compareTo(o.destination);
		if (v1!=0){return v1;}
		int v2 = Integer.compare(pre, o.pre);
		if(v2!=0){return v2;}
		return Long.compare(cost, o.cost);
	}

	public Supplier<Long> getCostSupplier() {
		return costSupplier;
	}
	
	
	/**
	 * Shallow copy: destination, next hop, link and supplier are shared with the original.
	 */
	public Object clone(){
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Cost is part of hashCode and equals, so refresh it only while the route is outside hashed
	 * collections.
	 */
	public void updateCost() {
		if (costSupplier!=null){
			cost = costSupplier.get();
		}
	}

	/**
	 * Ignores the destination's address bits and the cost, so two different prefixes of equal
	 * length and preference match.
	 */
	public boolean ECMPequals(RouteItem prevr) {
		// compare the destination prefix length and preference only.
		if(	   		prevr.getDestination().getPrefixLength() == this.getDestination().getPrefixLength() 
				&&	prevr.getPre() == this.getPre() 
				){
			return true;
		}else{
			return false;
		}
	}

	
	
}
