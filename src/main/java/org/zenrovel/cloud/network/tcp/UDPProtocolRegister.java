/*
 * Delivers incoming IPv6 packets with a UDP payload to the consumer bound for them. The lookup is
 * inherited from PortBinder and is keyed on the packet's source address and the UDP ports. The
 * binder is constructed for the controller's own address.
 */
package org.zenrovel.cloud.network.tcp;

import java.io.IOException;

import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.ipv6.IPv6ProtocolRegister;
import org.zenrovel.cloud.network.klalb.BindableConsumer;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.klalb.PortBinder;
import org.zenrovel.cloud.network.klalb.PortPacket;

public class UDPProtocolRegister extends PortBinder<IPv6Packet> implements IPv6ProtocolRegister {
	private static final boolean showpacket = false;
	private KLALBController controller;
	public UDPProtocolRegister(KLALBController controller) {
		super(controller.getSelf().getAddress());
		this.controller = controller;
	}

	@Override
	public boolean onaccept(IPv6Packet packet) throws IOException {
		IPv6Packet.IPv6Payload payload = packet.getPayload();
		if (payload instanceof UDPPacket udpPacket) {
			IPv6Address sourceAddress = packet.getSourceAddress();
			PortPacket portPacket=udpPacket;
			BindableConsumer<IPv6Packet> consumer = distributePacketToConsumer(sourceAddress, portPacket);
			if (consumer != null) {
									consumer.accept(packet);
				return true;
			}
		}
		return false;
	}

}
