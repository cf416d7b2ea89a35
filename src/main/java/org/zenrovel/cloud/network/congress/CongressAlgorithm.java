/*
 * Contract for pluggable congestion controllers: callers feed in ack latencies, losses, window
 * usage and bandwidth samples, read getRTO, and receive new window and speed values through the
 * two registered consumers.
 */
package org.zenrovel.cloud.network.congress;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface CongressAlgorithm {
	
	void reset();
	void setWindowControlConsumer(Consumer<Long> windowControlConsumer);
	void setSpeedControlConsumer(BiConsumer<Long,Long> speedControlConsumer);
	void putAck(long packetSize,long latencyns,boolean ecn);
	void putLoss(long packetSize,long lossns,int losscounter);
	void setCurrentWindowUsed(long used);
	void setCurrentBandwidth(long bandwidth);
	
	long getRTO();
}
