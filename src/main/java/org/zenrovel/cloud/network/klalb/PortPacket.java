/*
 * Lets PortBinder read the source and destination ports of any packet it routes.
 */
package org.zenrovel.cloud.network.klalb;

public interface PortPacket
{
	public int getSrcPort();

	public int getDstPort();
}
