/*
 * Sends requests and matches their replies over the routing protocol's JSON channel.
 * requestOpenLines sends an openlinesreq tagged with a random UUID and parks the packet, with its
 * callback, in a sliding window. The receiver registered on the protocol matches an openlinesresp
 * by that UUID, converts its entries and calls the callback. A Cleaner runs the releaser once the
 * client becomes unreachable, and close() runs it at once.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.congestion.NOCongestionAlgorithm;
import org.zenrovel.cloud.network.congestion.SendPacketSlidingWindow;

public class KLALBRoutingProtocolAPIClient {

	private KLALBRoutingProtocol routingProtocol;
	
	private SendPacketSlidingWindow<UUID,JsonDataPacket> window=new SendPacketSlidingWindow<>(new NOCongestionAlgorithm(3000000000L),1024*1024);

	static final private Cleaner clr=Cleaner.create();
	
	private BiConsumer<SocketAddress, JsonDataPacket> rec = createReceiver(window);

	/**
	 * Static so the lambda holds only the window and not the client; otherwise the protocol's
	 * receiver set would keep the client reachable and the Cleaner would never run. Replies whose
	 * UUID is not in the window, and other message types, are ignored.
	 */
	private static BiConsumer<SocketAddress, JsonDataPacket> createReceiver(SendPacketSlidingWindow<UUID,JsonDataPacket> window) {
	return (addr,data) -> {
		KLALBRoutingProtocolJsonData dataobj=data.getDecodedData();
		InetSocketAddress addrs=(InetSocketAddress) addr;
		UUID ruid=dataobj.getUuid();
		
		JsonDataPacket relate=null;
		switch(dataobj.getType()) {
		case "openlinesresp":
			if((relate=window.ack(ruid))==null) {
				break;
			}
			List<?> connects=(List<?>)dataobj.getData();
			
			List<MultipurposeSocketAddress> connectsm=new ArrayList<>(connects.size());
			for(Object open:connects) {
				// Entries arrive either already typed or as strings, which the
				// MultipurposeSocketAddress constructor parses.
				if(open instanceof MultipurposeSocketAddress) {
					connectsm.add((MultipurposeSocketAddress)open);
					continue;
				}else {
					connectsm.add(new MultipurposeSocketAddress((String)open));
				}
			}
			
			((Consumer<List<MultipurposeSocketAddress>>) relate.getUserCallback()).accept(connectsm);
			
			break;
		}
	};
	}
	
	private KLALBRoutingProtocolAPIClientReleaser releaser;

	public KLALBRoutingProtocolAPIClient(KLALBRoutingProtocol routingProtocol) {
		super();
		this.routingProtocol = routingProtocol;
		this.routingProtocol.addReceiver(rec);
		releaser=new KLALBRoutingProtocolAPIClientReleaser(this.routingProtocol, rec, window);
		clr.register(this, releaser);
	}

	/**
	 * The packet goes into the window before it is sent, so that a fast reply can already find it.
	 */
	public void requestOpenLines(SocketAddress addr, Consumer<List<MultipurposeSocketAddress>> callback)
			throws IOException {

		UUID suid = UUID.randomUUID();
		KLALBRoutingProtocolJsonData json = new KLALBRoutingProtocolJsonData("openlinesreq", suid, null);

		JsonDataPacket packet = new JsonDataPacket(json);
		packet.setUserCallback(callback);
		window.put(suid, packet);
		
		this.routingProtocol.sendJsonPacketToAddress(packet, addr);
	}

	public KLALBRoutingProtocol getRoutingProtocol() {
		return routingProtocol;
	}
	
	public void close() {
		releaser.run();
	}
	
	public boolean isClosed() {
		return releaser.isReleased();
	}
}
