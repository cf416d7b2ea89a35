/*
 * Immutable composite key that pairs a caller key with a sequence number, so the same key can be
 * stored more than once under different sequences. Equality requires both parts to match, and the
 * hash mixes the key's hash with the sequence folded to 32 bits. The key must be non-null, since
 * hashCode and equals both dereference it.
 */
package org.zenrovel.cloud.network.monitor;

public class TimestampMonitorKey<K> {
    private final K key;
    private final long sequence;

    public TimestampMonitorKey(K key, long sequence) {
        this.key = key;
        this.sequence = sequence;
    }

    public K getKey() {
        return key;
    }

    public long getSequence() {
        return sequence;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        return prime * key.hashCode() + (int) (sequence ^ (sequence >>> 32));
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof TimestampMonitorKey<?>))
            return false;
        TimestampMonitorKey other = (TimestampMonitorKey) obj;
        if (key.equals(other.key) && sequence == other.sequence)
            return true;
        return false;
    }

	@Override
	public String toString() {
		return new StringBuilder().append("TimestampMonitorKey [key=").append(key).append(", sequence=").append(sequence).append("]").toString();
	}
    
}
