/*
 * Creates congestion algorithm instances and names them for lookup in the registry.
 */
package org.zenrovel.cloud.network.congestion;

public interface CongestionAlgorithmFactory {
	CongestionAlgorithm create();

	String getName();
}
