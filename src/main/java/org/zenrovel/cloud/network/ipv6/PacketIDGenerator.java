/*
 * Issues PacketIDs for a single flow: a fixed UUID combined with an AtomicLong counter, so
 * concurrent generate calls receive distinct sequence numbers. Equality and hashing depend on the
 * flow UUID alone.
 */
package org.zenrovel.cloud.network.ipv6;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class PacketIDGenerator {
	private UUID flowuuid;
	private AtomicLong sequence;

	public PacketIDGenerator() {
		this.flowuuid = UUID.randomUUID();
		this.sequence = new AtomicLong();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((flowuuid == null) ? 0 : flowuuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PacketIDGenerator other = (PacketIDGenerator) obj;
		if (flowuuid == null) {
			if (other.flowuuid != null)
				return false;
		} else if (!flowuuid.equals(other.flowuuid))
			return false;
		return true;
	}

	/**
	 * Stores the given counter itself, so generators built with the same AtomicLong draw from one
	 * shared sequence.
	 */
	public PacketIDGenerator(UUID flowuuid, AtomicLong sequence) {
		super();
		this.flowuuid = flowuuid;
		this.sequence = sequence;
	}

	public UUID getFlowuuid() {
		return flowuuid;
	}

	public AtomicLong getSequence() {
		return sequence;
	}

	public String toString() {
		return new StringBuilder("PacketIDGenerater [flowuuid=").append(flowuuid).append(", sequence=").append(sequence)
				.append("]").toString();
	}

	/**
	 * getAndIncrement returns the value before the increment, so a new generator yields 0, 1, 2
	 * and so on; after Long.MAX_VALUE the counter wraps around to Long.MIN_VALUE.
	 */
	public PacketID generate() {
		return new PacketID(flowuuid, sequence.getAndIncrement());
	}
}
