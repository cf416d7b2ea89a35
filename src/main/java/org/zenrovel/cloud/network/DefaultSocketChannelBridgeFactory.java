/*
 * Creates a plain SocketChannelBridge joining the two given channels in the order passed, with no
 * further setup.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class DefaultSocketChannelBridgeFactory extends SocketChannelBridgeFactory {

	@Override
	public SocketChannelBridge createBridge(SocketChannel first, SocketChannel second) throws IOException {
		return new SocketChannelBridge(first, second);
	}

}
