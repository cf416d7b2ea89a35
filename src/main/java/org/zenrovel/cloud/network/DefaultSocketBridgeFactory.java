/*
 * Creates a plain SocketBridge joining the two given sockets, adding nothing to it.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.Socket;

public class DefaultSocketBridgeFactory extends SocketBridgeFactory {

	@Override
	public SocketBridge createBridge(Socket first, Socket second) throws IOException {
		return new SocketBridge(first, second);
	}

}
