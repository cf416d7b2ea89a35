/*
 * Hands out KLALBVirtualServerSocket instances built with the controller given at construction, so
 * code that takes a standard javax.net.ServerSocketFactory can get these sockets. Each overload
 * passes its port, backlog and interface arguments straight to the matching constructor.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

public class KLALBVirtualServerSocketFactory extends ServerSocketFactory {

    /**
     * Every socket this factory creates gets this controller, and getController returns the same
     * reference.
     */
    private KLALBController controller;

    public KLALBVirtualServerSocketFactory(KLALBController controller) {
        this.controller = controller;
    }

    public KLALBController getController() {
        return controller;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return new KLALBVirtualServerSocket(controller);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return new KLALBVirtualServerSocket(controller, port);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new KLALBVirtualServerSocket(controller, port, backlog);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        return new KLALBVirtualServerSocket(controller, port, backlog, ifAddress);
    }
}
