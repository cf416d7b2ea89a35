/*
 * Abstract factory whose subclasses build a SocketBridge from two given sockets.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.Socket;

public abstract class SocketBridgeFactory {
	public abstract SocketBridge createBridge(Socket a, Socket b) throws IOException;
}
