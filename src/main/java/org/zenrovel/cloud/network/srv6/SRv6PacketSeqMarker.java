/*
 * Stamps each packet with a per-flow sequence number that counts up from 0.
 */
package org.zenrovel.cloud.network.srv6;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.zenrovel.cloud.network.ipv6.FlowSession;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;

public class SRv6PacketSeqMarker {
	private Map<FlowSession,AtomicLong> flowseqMap=new ConcurrentHashMap<FlowSession,AtomicLong>();
	public void mark(IPv6Packet ipp) {
		AtomicLong newCounter=new AtomicLong();
		// putIfAbsent keeps one counter per flow even when threads race on a flow's first packet;
		// the losing new counter is discarded.
		AtomicLong existing=flowseqMap.putIfAbsent(ipp.getFlowSession(),newCounter);
		if (existing==null) existing=newCounter;
		ipp.setFlowSeqMark(existing.getAndIncrement());

		
	}
}
