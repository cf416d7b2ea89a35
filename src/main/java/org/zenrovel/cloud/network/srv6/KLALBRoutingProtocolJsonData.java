/*
 * A plain holder for a routing-protocol message that has no setters and is read through its
 * getters. The three field names are the JSON keys, so renaming a field changes the message
 * format.
 */
package org.zenrovel.cloud.network.srv6;

import java.util.UUID;

/**
 * The JSON body of a {@link JsonDataPacket}: a message type ("openlinesreq", "openlinesresp"), the
 * request UUID that pairs a reply with its request, and a type-dependent payload (for
 * "openlinesresp" a list of addresses, read back by gson as a list of strings).
 */
public class KLALBRoutingProtocolJsonData {

	private String type;
	private UUID uuid;
	private Object data;

	public KLALBRoutingProtocolJsonData(String type, UUID uuid, Object data) {
		super();
		this.type = type;
		this.uuid = uuid;
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public UUID getUuid() {
		return uuid;
	}

	public Object getData() {
		return data;
	}

}
