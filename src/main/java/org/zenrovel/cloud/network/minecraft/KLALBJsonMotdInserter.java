/*
 * Works as a packet filter on a proxied Minecraft stream. Status responses are edited in place,
 * and the packet is always returned, whatever its type.
 */
package org.zenrovel.cloud.network.minecraft;

import java.net.InetAddress;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.zenrovel.cloud.network.klalb.CONST;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Adds this server's KLALB version, virtual address and virtual port to a status response's JSON,
 * as the root keys {@link #KLALBVERSION}, {@link #KLALBVADDR} and {@link #KLALBVPORT} that
 * {@link MinecraftServerPinger} reads. Other packets, and JSON that is not an object, pass
 * unchanged.
 */
public class KLALBJsonMotdInserter implements UnaryOperator<MinecraftPacket> {

	public static final String KLALBVERSION = "klalbversion";
	public static final String KLALBVADDR = "klalbvaddr";
	public static final String KLALBVPORT = "klalbvport";

	private final Supplier<?> vaddr;
	private final Supplier<Integer> vport;

	/**
	 * @param vaddr gives an InetAddress, or an address whose toString is its literal (IPv6Address)
	 */
	public KLALBJsonMotdInserter(Supplier<?> vaddr, Supplier<Integer> vport) {
		this.vaddr = vaddr;
		this.vport = vport;
	}

	@Override
	public MinecraftPacket apply(MinecraftPacket p) {
		if (p instanceof MinecraftStatusResponsePacket r) {
			try {
				JsonObject o = JsonParser.parseString(r.getJson()).getAsJsonObject();
				// The suppliers are read for every response, so a changed address or port shows up
				// in the next one.
				Object a = vaddr.get();
				o.addProperty(KLALBVERSION, CONST.klalbver);
				// An InetAddress is written as its numeric literal without a host name. Anything
				// else goes through String.valueOf, which gives "null" for null.
				o.addProperty(KLALBVADDR, a instanceof InetAddress ia ? ia.getHostAddress() : String.valueOf(a));
				o.addProperty(KLALBVPORT, vport.get());
				// The reply is replaced only after all three keys are added, so a failed parse
				// leaves it untouched.
				r.setJson(o.toString());
			} catch (JsonParseException | IllegalStateException e) {
				// not a JSON object: leave the reply as the server sent it
			}
		}
		return p;
	}

}
