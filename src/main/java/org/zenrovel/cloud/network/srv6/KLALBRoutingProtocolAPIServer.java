/*
 * Answers line-table queries that arrive over the routing protocol. The constructor registers a
 * receiver callback with the protocol and hands the same callback to a releaser that unregisters
 * it. close() runs that releaser directly, and a shared Cleaner runs it once the server becomes
 * unreachable.
 */
package org.zenrovel.cloud.network.srv6;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.BiConsumer;

import org.zenrovel.cloud.network.klalb.KLALBController;

public class KLALBRoutingProtocolAPIServer {

	private KLALBController controller;
	private KLALBRoutingProtocol routingProtocol;
	private static final Cleaner clr = Cleaner.create();
	private BiConsumer<SocketAddress, JsonDataPacket> rec;

	/**
	 * Static so the lambda captures only the controller and protocol, never the server; a cleaning
	 * action holding the server would keep it reachable and the Cleaner could never run.
	 */
	private static BiConsumer<SocketAddress, JsonDataPacket> receiver(KLALBController controller,
			KLALBRoutingProtocol routingProtocol) {
		return (addr, u) -> {
		try {
			KLALBRoutingProtocolJsonData data = u.getDecodedData();

			InetSocketAddress addrs = (InetSocketAddress) addr;

			switch (data.getType()) {
			case "openlinesreq":

				// With denial configured the request gets no reply at all; a missing config item
				// lets the query through.
				if (controller.getConfigItem() != null
						&& controller.getConfigItem().isDenyLineTableQuery()) {
					return;
				}

				KLALBRoutingProtocolJsonData json = new KLALBRoutingProtocolJsonData("openlinesresp",
						data.getUuid(), controller.getSelflineTable());
				routingProtocol.sendJsonPacketToAddress(new JsonDataPacket(json),
						addr);

				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		};
	}

	private KLALBRoutingProtocolAPIServerReleaser releaser;

	public KLALBRoutingProtocolAPIServer(KLALBRoutingProtocol routingProtocol,
			KLALBController controller) {
		this.controller = controller;
		this.routingProtocol = routingProtocol;
		this.rec = receiver(controller, routingProtocol);

		this.routingProtocol.addReceiver(rec);

		releaser = new KLALBRoutingProtocolAPIServerReleaser(this.routingProtocol,
				rec);

		clr.register(this, releaser);
	}

	public KLALBController getController() {
		return controller;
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
