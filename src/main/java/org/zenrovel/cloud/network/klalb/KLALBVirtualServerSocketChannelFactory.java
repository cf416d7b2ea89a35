/*
 * Produces server socket channels, each opened through KLALBVirtualServerSocketChannel.open with
 * the one controller given at construction. Each overload that takes a port first gets an unbound
 * channel from the no-argument method, then binds it.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.zenrovel.cloud.network.ServerSocketChannelFactory;

public class KLALBVirtualServerSocketChannelFactory extends ServerSocketChannelFactory {

    private KLALBController controller;

    public KLALBVirtualServerSocketChannelFactory(KLALBController controller) {
        this.controller = controller;
    }

    public KLALBController getController() {
        return controller;
    }

    @Override
    public ServerSocketChannel createServerSocketChannel() throws IOException {
        return KLALBVirtualServerSocketChannel.open(controller);
    }

    @Override
    public ServerSocketChannel createServerSocketChannel(int port) throws IOException {
        ServerSocketChannel ksc = createServerSocketChannel();
        // InetSocketAddress(port) uses the wildcard address, so the channel listens on all local
        // interfaces. Port 0 asks the bind for any free port.
        ksc.bind(new InetSocketAddress(port));
        return ksc;
    }

    @Override
    public ServerSocketChannel createServerSocketChannel(int port, int backlog) throws IOException {
        ServerSocketChannel ksc = createServerSocketChannel();
        ksc.bind(new InetSocketAddress(port), backlog);
        return ksc;
    }

    @Override
    public ServerSocketChannel createServerSocketChannel(int port, int backlog, InetAddress ifAddress) throws IOException {
        ServerSocketChannel ksc = createServerSocketChannel();
        // A null ifAddress also yields the wildcard address, so this then behaves like the
        // two-argument overload.
        ksc.bind(new InetSocketAddress(ifAddress, port), backlog);
        return ksc;
    }
}
