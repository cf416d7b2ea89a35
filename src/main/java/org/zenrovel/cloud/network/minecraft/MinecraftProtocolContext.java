/*
 * Tracks the protocol phase of one side of a connection. It starts at HANDSHAKE and callers move
 * it forward with setState. MinecraftPacket.read consults it to choose a packet type, or to stop
 * parsing once login begins.
 */
package org.zenrovel.cloud.network.minecraft;

/**
 * Protocol state of one side of a Minecraft connection. Both directions of a bridge read it, so the
 * state is volatile.
 */
public class MinecraftProtocolContext {

	public enum State {
		HANDSHAKE, STATUS, LOGIN, PLAY
	}

	private final boolean clientSide;
	private volatile State state = State.HANDSHAKE;

	/**
	 * @param clientSide true for the side facing the Minecraft client, false for the server side
	 */
	public MinecraftProtocolContext(boolean clientSide) {
		this.clientSide = clientSide;
	}

	public boolean isClientSide() {
		return clientSide;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * From login on (encryption, compression) the bytes are passed on without being parsed.
	 */
	public boolean isPassthrough() {
		// Reads the volatile field once, so both comparisons see the same state.
		State s = state;
		return s == State.LOGIN || s == State.PLAY;
	}

}
