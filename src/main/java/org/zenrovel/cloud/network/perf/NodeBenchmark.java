package org.zenrovel.cloud.network.perf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.SocketChannelListener;
import org.zenrovel.cloud.network.ThreadTool;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.klalb.KLALBRemoteLink;
import org.zenrovel.cloud.network.klalb.StreamChannelKLALBPacketLink;

public class NodeBenchmark implements Runnable {
    /**
     * Pairs a node's listener with its controller so later nodes can look up its bound port.
     */
    private class NodeEntry {
        private SocketChannelListener scl;

        public SocketChannelListener getScl() {
            return scl;
        }

        private KLALBController kc;

        public KLALBController getKc() {
            return kc;
        }

        public NodeEntry(SocketChannelListener scl, KLALBController kc) {
            this.scl = scl;
            this.kc = kc;
        }
    }

    private List<NodeEntry> nodeList = new ArrayList<>();
    private KLALBController klalbController;
    private int nodes;

    public NodeBenchmark(KLALBController klalbController, int nodes) {
        this.klalbController = klalbController;
        this.nodes = nodes;
    }

    @Override
    public void run() {
        Random r = new Random();
        for (int i = 0; i < nodes; i++) {
            KLALBController kct = new KLALBController(false);
            try {

                // Port 0 lets the system choose; the chosen port is read back through
                // getLocalAddress when another node connects.
                SocketChannelListener scl = new SocketChannelListener(ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.8", 0)));
                scl.setCon(c -> {
                    try {
                        kct.addRemoteLine(new KLALBRemoteLink(kct, new StreamChannelKLALBPacketLink(c)));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                });
                System.out.println("KLALBController " + i + " created,locator:" + kct.getSelf());
                int size = nodeList.size();
                // The first node has no one to connect to; with j < 1, each later node makes
                // exactly one outgoing link.
                if (size > 0)
                    for (int j = 0; j < 1; j++) {
                        int ind = r.nextInt(size);
                        NodeEntry ne = nodeList.get(ind);
                        MultipurposeSocketAddress mpsa = new MultipurposeSocketAddress((InetSocketAddress) ne.getScl().getServerSocketChannel().getLocalAddress());
                        kct.addRemoteLines(mpsa);
                        System.out.println("connect:" + ne.getKc().getSelf().getAddress());
                    }
                // A node whose setup threw IOException is never added, so it cannot be picked.
                nodeList.add(new NodeEntry(scl, kct));
                // Spaces out node creation by 100 ms.
                Thread.sleep(100);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            // Needs at least one node in the list; if it is empty, get(0) throws
            // IndexOutOfBoundsException, which the IOException catch does not handle.
            NodeEntry ne = nodeList.get(0);
            MultipurposeSocketAddress mpsa = new MultipurposeSocketAddress((InetSocketAddress) ne.getScl().getServerSocketChannel().getLocalAddress());
            klalbController.addRemoteLines(mpsa);
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public void startPerfing() {
        ThreadTool.makeVThreadIfSupport("节点数量测试线程", this).start();
    }
}
