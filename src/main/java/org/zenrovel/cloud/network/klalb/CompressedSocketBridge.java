/*
 * Relays traffic between two sockets, compressing what flows from A to B and decompressing what
 * flows from B to A, so B's link carries only compressed data.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.Socket;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.zenrovel.cloud.network.SocketBridge;
import org.zenrovel.cloud.network.StreamBridge;

public class CompressedSocketBridge extends SocketBridge {

	public CompressedSocketBridge(Socket a, Socket b) throws IOException {
		super(a, b);
	}

	@Override
	protected void createStreamBridge() throws IOException {
		
		// The true flag makes Deflater emit raw deflate with no zlib wrapper, and the final true
		// enables sync flush, so bytes are not held back in the compressor.
		bridgeAB = new StreamBridge(socketA.getInputStream(),new DeflaterOutputStream(socketB.getOutputStream(),new Deflater(Deflater.BEST_COMPRESSION, true),true));
		// Inflater(true) expects that same raw format from the peer behind B.
		bridgeBA = new StreamBridge(new InflaterInputStream(socketB.getInputStream(),new Inflater(true)),socketA.getOutputStream());
	}

}
