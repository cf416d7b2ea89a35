/*
 * Receives IPv6 packets and handles those whose payload is a KLALB port packet, routing each
 * through PortBinder to the consumer bound to its addresses and ports. When no consumer matches,
 * it queues an RSTPacket back to the source with source and destination ports swapped. A packet
 * that is itself a reset gets no reply, so two ends never answer each other's resets. Other
 * payloads are ignored.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;

import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.srv6.IPv6PacketConsumer;

public class KLALBProtocolRegister extends PortBinder<IPv6Packet> implements IPv6PacketConsumer{
	
	private static final boolean showpacket = false;
	private KLALBController controller;
	
	public KLALBProtocolRegister(KLALBController controller) {
		super(controller.getSelf().getAddress());
		this.controller = controller;
	}

	@Override
	public void accept(IPv6Packet packx) throws IOException {
		IPv6Packet.IPv6Payload pl = packx.getPayload();
		if(pl instanceof KLALBPacket) {
			KLALBPacket rec = (KLALBPacket) pl;
			if(rec instanceof PortPacket) {
				// The CE flag is copied onto the payload first, so consumers that look only at the
				// KLALB packet still see it.
				rec.setCE(packx.isCE());
				IPv6Address srcA = packx.getSourceAddress();
				PortPacket pt = (PortPacket) rec;
				BindableConsumer<IPv6Packet> cons;
				// The lookup uses both the sender address and the packet's ports; null means no
				// binding matches.
				if((cons = distributePacketToConsumer(srcA,pt))!=null) {
					cons.accept(packx);
				}else if(!(pt instanceof RSTPacket)){
					// no bound consumer: answer with a reset
					controller.getIpv6Router().enqueuePacketSendTask(()->controller.createPacketToAddress(srcA, 0, new RSTPacket(pt.getDstPort(), pt.getSrcPort()), 2));
				}
			}
		}
	}


}
