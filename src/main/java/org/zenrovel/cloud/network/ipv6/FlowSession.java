/*
 * Value object identifying an IPv6 flow by source address, destination address and flow label. All
 * three fields are set only by the constructor, and equals and hashCode use exactly these three,
 * so instances can serve as map keys for per-flow state.
 */
package org.zenrovel.cloud.network.ipv6;

import java.io.Serializable;
import java.net.Inet6Address;
import java.util.Objects;

/**
 * IPv6流会话
 */
public class FlowSession implements Serializable {

	private Inet6Address srcAddr;
	private Inet6Address dstAddr;
	/**
	 * Stored as given, with no range check.
	 */
	private int flowLabel;
	
	public FlowSession(Inet6Address srcAddr, Inet6Address dstAddr, int flowLabel) {
		super();
		this.srcAddr = srcAddr;
		this.dstAddr = dstAddr;
		this.flowLabel = flowLabel;
	}

	public Inet6Address getSrcAddr() {
		return srcAddr;
	}

	public Inet6Address getDstAddr() {
		return dstAddr;
	}

	public int getFlowLabel() {
		return flowLabel;
	}
	
	public String toString() {
		return "FlowSession [srcAddr=" + srcAddr + ", dstAddr=" + dstAddr + ", flowLabel=" + flowLabel + "]";
	}
	
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal sessions land in the same
		// bucket; null addresses are accepted.
		return Objects.hash(dstAddr, flowLabel, srcAddr);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a plain FlowSession.
		if (getClass() != obj.getClass())
			return false;
		FlowSession other = (FlowSession) obj;
		if (Objects.equals(dstAddr, other.dstAddr) && flowLabel == other.flowLabel
                && Objects.equals(srcAddr, other.srcAddr)) {
			return true;
		}
		return false;
	}
	
}
