/*
 * Runs one direction of a proxied Minecraft connection as a StreamBridge task. It decodes packets
 * from in under inCtx, lets the registered transformers replace each one, and re-encodes the
 * result to out. setState changes inCtx and outCtx together, so the decoder and the encoder of
 * this direction stay in step. The loop ends at end of stream or on any IOException, and then out
 * is closed.
 */
package org.zenrovel.cloud.network.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.zenrovel.cloud.network.StreamBridge;
import org.zenrovel.cloud.network.minecraft.MinecraftProtocolContext.State;
import org.zenrovel.io.VarDataInputStream;
import org.zenrovel.io.VarDataOutputStream;

/**
 * Copies one direction of a Minecraft connection packet by packet, passing each packet through the
 * transformers in order. The handshake sets the next state in both contexts; from login on (and for
 * a legacy 0xFE ping) the bytes pass through unchanged.
 */
public class MinecraftStreamBridge extends StreamBridge {

	private final MinecraftProtocolContext inCtx;
	private final MinecraftProtocolContext outCtx;
	private final boolean serverbound;
	/**
	 * CopyOnWriteArrayList lets transformers be added or removed from another thread while runTask
	 * iterates, and each packet sees one consistent snapshot of the list.
	 */
	private final List<UnaryOperator<MinecraftPacket>> transformers = new CopyOnWriteArrayList<>();

	/**
	 * @param serverbound true for the client-to-server direction
	 */
	public MinecraftStreamBridge(InputStream in, MinecraftProtocolContext inCtx, OutputStream out,
			MinecraftProtocolContext outCtx, boolean serverbound) {
		super(in, out);
		this.inCtx = inCtx;
		this.outCtx = outCtx;
		this.serverbound = serverbound;
	}

	public List<UnaryOperator<MinecraftPacket>> getTransformers() {
		return transformers;
	}

	@Override
	protected void runTask() {
		// The pushback stream lets the first byte be peeked while in HANDSHAKE state and then
		// handed back before the packet reader sees it.
		PushbackInputStream pin = new PushbackInputStream(in);
		VarDataInputStream din = new VarDataInputStream(pin);
		VarDataOutputStream dout = new VarDataOutputStream(out);
		try {
			while (true) {
				if (inCtx.getState() == State.HANDSHAKE) {
					// Wait for the first byte before choosing how to read: the server side only
					// speaks after the handshake has set the state.
					int first = pin.read();
					if (first < 0)
						break;
					// Only the serverbound side checks for 0xFE, because the client is the one
					// that opens a legacy ping.
					if (serverbound && first == 0xFE)
						setState(State.PLAY);
					pin.unread(first);
				}
				MinecraftPacket p = MinecraftPacket.read(din, inCtx, serverbound);
				// An unsolved packet with a negative length is treated as the end of input and
				// stops the copy.
				if (p instanceof MinecraftUnsolvedPacket u && u.getLenth() < 0)
					break;
				// A next state of 1 selects STATUS and any other value selects LOGIN. The
				// handshake itself is still forwarded below.
				if (p instanceof MinecraftHandshakePacket h)
					setState(h.getNextState() == 1 ? State.STATUS : State.LOGIN);
				// Transformers run in list order, each receiving the previous one's result. They
				// run after the state change, so they already see the new state.
				for (UnaryOperator<MinecraftPacket> t : transformers)
					p = t.apply(p);
				p.write(dout);
			}
		} catch (IOException e) {
			// end of stream, a closed or timed-out socket, or a malformed frame ends the copy
		} finally {
			try {
				// out is closed however the loop ended, which passes end of stream on to the other
				// side.
				out.close();
			} catch (IOException e) {
			}
		}
	}

	private void setState(State s) {
		inCtx.setState(s);
		outCtx.setState(s);
	}

}
