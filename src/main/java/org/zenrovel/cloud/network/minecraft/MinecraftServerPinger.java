/*
 * Performs a one-shot server-list ping inside the constructor. It connects, writes a handshake
 * asking for status and then a status request, reads one packet under a context set to STATUS, and
 * parses the JSON it carries. All network work is finished before the constructor returns, so the
 * getters only return stored fields. The KLALB fields are read from the parsed object afterwards,
 * each falling back to null or -1.
 */
package org.zenrovel.cloud.network.minecraft;

import java.io.IOException;
import java.net.Socket;

import org.zenrovel.io.VarDataInputStream;
import org.zenrovel.io.VarDataOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Asks a Minecraft server for its server-list status (handshake, then status request) when
 * constructed, and keeps the status JSON and the KLALB fields that {@link KLALBJsonMotdInserter}
 * puts in it.
 */
public class MinecraftServerPinger {

	/**
	 * The value is in milliseconds and serves both as the connect timeout and as the read timeout
	 * for the reply.
	 */
	public static final int TIMEOUT = 5000;

	private final JsonObject json;
	private final String klalbversion;
	private final String klalbvaddr;
	private final int klalbvport;

	/**
	 * @throws IOException if the server cannot be reached or its reply is not a status JSON object
	 */
	public MinecraftServerPinger(MinecraftServerAddress msa) throws IOException {
		// try-with-resources closes the socket as soon as json is assigned, so the KLALB fields
		// below are read after the connection is gone.
		try (Socket s = msa.connectSocket(TIMEOUT)) {
			s.setSoTimeout(TIMEOUT);
			VarDataOutputStream out = new VarDataOutputStream(s.getOutputStream());
			// -1: the protocol version a client sends while it does not know the server's
			new MinecraftHandshakePacket(-1, msa.getHost(), msa.getPort(), 1).write(out);
			// Both packets are written back to back without waiting. The handshake's next state of
			// 1 is what makes the server accept the status request.
			new MinecraftStatusRequestPacket().write(out);
			// The reply is decoded according to the context's state, so the state is set by hand
			// to STATUS to match what the handshake asked for.
			MinecraftProtocolContext ctx = new MinecraftProtocolContext(true);
			ctx.setState(MinecraftProtocolContext.State.STATUS);
			MinecraftPacket p = MinecraftPacket.read(new VarDataInputStream(s.getInputStream()), ctx, false);
			// Any other packet type counts as a failed ping.
			if (!(p instanceof MinecraftStatusResponsePacket r))
				throw new IOException("no status response");
			try {
				// getAsJsonObject throws IllegalStateException when the JSON is valid but is not
				// an object, such as a bare string. Both exceptions therefore become an
				// IOException.
				json = JsonParser.parseString(r.getJson()).getAsJsonObject();
			} catch (JsonParseException | IllegalStateException e) {
				throw new IOException("bad status JSON", e);
			}
		}
		klalbversion = string(KLALBJsonMotdInserter.KLALBVERSION);
		klalbvaddr = string(KLALBJsonMotdInserter.KLALBVADDR);
		JsonElement port = json.get(KLALBJsonMotdInserter.KLALBVPORT);
		// A missing or non-primitive port gives -1.
		klalbvport = port != null && port.isJsonPrimitive() ? port.getAsInt() : -1;
	}

	/**
	 * Reads a top-level field as a string: numbers and booleans are converted to text, while
	 * objects, arrays, JSON null and absent keys give null.
	 */
	private String string(String key) {
		JsonElement e = json.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}

	/**
	 * The whole status JSON (version, players, description, ...).
	 */
	public JsonObject getJson() {
		return json;
	}

	/**
	 * The server's KLALB version, or null if the server does not run KLALB.
	 */
	public String getKlalbversion() {
		return klalbversion;
	}

	/**
	 * The server's KLALB virtual address literal, or null.
	 */
	public String getKlalbvaddr() {
		return klalbvaddr;
	}

	/**
	 * The virtual port the server's Minecraft service listens on, or -1.
	 */
	public int getKlalbvport() {
		return klalbvport;
	}

}
