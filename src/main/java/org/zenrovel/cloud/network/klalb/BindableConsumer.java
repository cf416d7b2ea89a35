/*
 * A consumer that also exposes its remote and local addresses and ports, with a settable local
 * port.
 */
package org.zenrovel.cloud.network.klalb;

import java.net.InetAddress;
import java.util.function.Consumer;

public interface BindableConsumer<T> extends Consumer<T> {
	public InetAddress getRemoteInetAddress();

	public InetAddress getLocalInetAddress();

	public int getPort();

	public int getLocalPort();

	public void setLocalPort(int localPort);
}
