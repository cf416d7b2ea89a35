/*
 * Abstract factory whose subclasses build a SocketChannelBridge from two given socket channels.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public abstract class SocketChannelBridgeFactory {
	public abstract SocketChannelBridge createBridge(SocketChannel a, SocketChannel b) throws IOException;
}
