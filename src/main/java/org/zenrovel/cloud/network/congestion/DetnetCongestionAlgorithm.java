/*
 * Adds delay-bound and burst-limit setters to a congestion algorithm.
 */
package org.zenrovel.cloud.network.congestion;

public interface DetnetCongestionAlgorithm extends CongestionAlgorithm {

	public void setUpperDelayBound(double delay);

	public void setLowerDelayBound(double delay);

	public void setBurstLimit(double limit);

}
