/*
 * Identifies a packet by its flow UUID and a per-flow sequence number, so it can serve as a hash
 * key. Both fields are fixed after construction.
 */
package org.zenrovel.cloud.network.ipv6;

import java.util.UUID;

public class PacketID {
	private UUID flowuuid;
	private long sequence;

	public PacketID(UUID flowuuid, long sequence) {
		super();
		this.flowuuid = flowuuid;
		this.sequence = sequence;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// XORs the UUID halves, then folds the high and low 32 bits of each long in the same way
		// Long.hashCode does; for sequence 1, the fold gives 1.
		long value = flowuuid.getMostSignificantBits() ^ flowuuid.getLeastSignificantBits();
		result = prime * result + (int) (value ^ (value >>> 32));
		result = prime * result + (int) (sequence ^ (sequence >>> 32));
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
		PacketID other = (PacketID) obj;
		// A null flow UUID is equal only to another null flow UUID.
		if (flowuuid == null) {
			if (other.flowuuid != null)
				return false;
		} else if (!flowuuid.equals(other.flowuuid))
			return false;
		if (sequence != other.sequence)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("PacketID [flowuuid=").append(flowuuid).append(", sequence=").append(sequence)
				.append("]").toString();
	}

	public UUID getFlowuuid() {
		return flowuuid;
	}

	public long getSequence() {
		return sequence;
	}

}
