/*
 * Contract between a sender and a window controller. The sender reports acks, losses, window use
 * and bandwidth, and the algorithm pushes window sizes to the registered consumer and supplies a
 * retransmission timeout.
 */
package org.zenrovel.cloud.network.congestion;

import java.util.function.Consumer;

public interface CongestionAlgorithm {

	void reset();

	void setWindowControlConsumer(Consumer<Long> windowControlConsumer);

	void putAck(long packetSize, long latencyns, boolean ecn);

	/**
	 * Algorithms that do not override this drop OWDup and use the three-argument form.
	 */
	default void putAck(long packetSize, long latencyns, long OWDup, boolean ecn) {
		putAck(packetSize, latencyns, ecn);
	}

	void putLoss(long packetSize, long lossns, int losscounter);

	void setCurrentWindowUsed(long used);

	void setCurrentBandwidth(long bandwidth);

	long getRTO();

	String getName();

}
