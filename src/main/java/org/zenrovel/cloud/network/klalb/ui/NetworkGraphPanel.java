/*
 * Draws the routing protocol's view of the network as a graph. Each known IPv6 address becomes a
 * node, and each reported link becomes an edge. Links between the same two nodes are gathered into
 * one edge group. loadNodes rebuilds this state from the controller's router: it adds and removes
 * nodes to match the address map, then rebuilds every edge group under a lock on the group list,
 * and finally hands off to the base class. Each node carries a context menu for copying its
 * address, opening an information panel in the attached state window, or starting a speed test.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.srv6.KLALBRoutingProtocol;

public class NetworkGraphPanel extends GraphPanel {
    private KLALBController controller;
    private KLALBStateGUI3 klbgui;

    public NetworkGraphPanel(KLALBController controller, KLALBStateGUI3 klbgui) {
        super();
        this.controller = controller;
        this.klbgui = klbgui;
    }

    /**
     * With no state window, openInformation returns at once, so node information requests from the
     * menu or a double click do nothing.
     */
    public NetworkGraphPanel(KLALBController kc) {
        this(kc, null);
    }

    /**
     * A graph node bound to one IPv6 address; its label is the address in compressed form.
     */
    private class InetGraphNode extends GraphPanel.GraphNode {
        private IPv6Address address;
        private JPopupMenu popupMenu;

        /**
         * Leaves address null but still builds the menu and mouse handling.
         */
        public InetGraphNode() {
            super();
            initign();
        }

        public InetGraphNode(IPv6Address address, Color color, double x, double y, boolean ismarked) {
            super(getText(address), color, x, y, ismarked);
            this.address = address;
            initign();
        }

        /**
         * Builds this node's own three-item context menu and registers its mouse handling; both
         * constructors call it, so every node gets its own menu.
         */
        private void initign() {
            popupMenu = new JPopupMenu();
            JMenuItem mcpyitm = new JMenuItem(UIEnv.getRsb().getString("copyvirtualaddress"));
            mcpyitm.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Copies the address's toString form, not the compressed label, to the system
                    // clipboard.
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new StringSelection(address.toString()), null);
                }
            });
            popupMenu.add(mcpyitm);

            JMenuItem ninfom = new JMenuItem(UIEnv.getRsb().getString("nodeinf"));
            ninfom.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    openInformation();
                }
            });

            popupMenu.add(ninfom);

            JMenuItem kperfitm = new JMenuItem(UIEnv.getRsb().getString("speedtest"));
            kperfitm.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens a new speed test window on each use. The source is this router's own
                    // locator on port 0, and the target is this node's address on port 4564; both
                    // are tagged KLALB_Stream.
                    KperfGUI kpfg = new KperfGUI();
                    kpfg.setVisible(true);
                    MultipurposeSocketAddress source = new MultipurposeSocketAddress("KLALB_Stream",
                            controller.getIpv6Router().getLocator().getAddress().toString(), 0);
                    MultipurposeSocketAddress target = new MultipurposeSocketAddress("KLALB_Stream",
                            address.toString(), 4564);
                    kpfg.setTarget(target, source);
                }
            });

            popupMenu.add(kperfitm);

            addMouseListener(new MouseListener() {

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        // The menu is placed at the event coordinates relative to the enclosing
                        // panel.
                        popupMenu.show(NetworkGraphPanel.this, e.getX(), e.getY());
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                }

                @Override
                public void mouseExited(MouseEvent e) {
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a double click with the left button opens the information panel; single
                    // clicks are ignored here.
                    if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                        openInformation();
                    }
                }
            });
        }

        protected void openInformation() {
            if (klbgui == null) {
                return;
            }
            // The snapshot is shrunk to a fifth in each dimension for the panel; for example,
            // 500x300 becomes 100x60.
            Image cimg = getCurrentImage();
            NodeInformationPanel pan = new NodeInformationPanel(controller, address,
                    cimg.getScaledInstance(cimg.getWidth(null) / 5, cimg.getHeight(null) / 5, Image.SCALE_SMOOTH));
            klbgui.addNodeInformationPanel(pan);
        }

        private static String getText(IPv6Address address2) {
            return address2.toCompressedString();
        }

        public IPv6Address getAddress() {
            return address;
        }

        /**
         * Keeps the label in step with the new address.
         */
        public void setAddress(IPv6Address address) {
            this.address = address;
            super.setText(getText(address));
        }
    }

    // nanoseconds per pixel
    private double nsPerPixel = 1000;

    private class InetGraphEdgeGroup extends GraphPanel.GraphEdgeGroup {

        public InetGraphEdgeGroup(GraphNode nodeA, GraphNode nodeB) {
            super(nodeA, nodeB);
        }

        /**
         * Takes the group's length from its fastest link. mindelay starts at Long.MAX_VALUE >> 2
         * as a ceiling. For example, delays of 3000 and 5000 with nsPerPixel 1000 give a length of
         * 3.0. A group with no edges gets the ceiling divided by nsPerPixel.
         */
        public void updateLength() {
            long mindelay = Long.MAX_VALUE >> 2;

            Iterator<GraphEdge> iterator = getEdges().iterator();
            while (iterator.hasNext()) {
                GraphEdge graphEdge = iterator.next();
                mindelay = Math.min(mindelay, graphEdge.linkPath.getDelay());
            }

            setLength(mindelay / nsPerPixel);
        }
    }

    @Override
    protected void loadNodes() {
        Map<IPv6Address, Long> addr = controller.getIpv6Router().getKlalbRouteProtol().getAddresses();

        Set<IPv6Address> ks = addr.keySet();
        Iterator<IPv6Address> iterator = ks.iterator();
        while (iterator.hasNext()) {
            IPv6Address inet6Address = iterator.next();

            // Existing nodes keep their position. A new address gets a random position, and it is
            // marked when it equals this router's own locator.
            if (!getNodes().containsKey(inet6Address)) {
                // doesnotcontain
                Vector2 v2pos = super.getRandomPos();

                getNodes().put(inet6Address,
                        new InetGraphNode(inet6Address, Color.BLACK, v2pos.x, v2pos.y,
                                inet6Address.equals(controller.getIpv6Router().getLocator().getAddress())));
            }
        }

        // Removing through the key set iterator drops the entry from the node map, so nodes whose
        // address is no longer reported disappear.
        Set<IPv6Address> kns = getNodes().keySet();
        iterator = kns.iterator();
        while (iterator.hasNext()) {
            IPv6Address inet6Address = iterator.next();

            if (!addr.containsKey(inet6Address)) {
                iterator.remove();
            }
        }

        // The lock is held for the whole clear-and-rebuild, so other code synchronizing on the
        // list never sees it half filled. Groups are rebuilt on every call, which recomputes their
        // shortest flags and lengths.
        synchronized (getEdgeGroups()) {
            getEdgeGroups().clear();

            Map<IPv6Address, List<KLALBRoutingProtocol.LinkDirection>> addr1 = controller.getIpv6Router().getKlalbRouteProtol().getPaths();

            Set<Map.Entry<IPv6Address, List<KLALBRoutingProtocol.LinkDirection>>> salink = addr1.entrySet();
            Iterator<Map.Entry<IPv6Address, List<KLALBRoutingProtocol.LinkDirection>>> iterator2 = salink.iterator();

            while (iterator2.hasNext()) {
                Map.Entry<IPv6Address, List<KLALBRoutingProtocol.LinkDirection>> entry = iterator2.next();
                List<KLALBRoutingProtocol.LinkDirection> lps = entry.getValue();

                Iterator<KLALBRoutingProtocol.LinkDirection> iterator21 = lps.iterator();
                while (iterator21.hasNext()) {
                    KLALBRoutingProtocol.LinkDirection linkPath = iterator21.next();
                    InetGraphNode nfrom = (InetGraphNode) getNodes().get(linkPath.getFromLocator());
                    InetGraphNode nto = (InetGraphNode) getNodes().get(linkPath.getToLocator());

                    // Links whose endpoints have no node in the map are skipped.
                    if (nfrom != null && nto != null) {
                        GraphEdgeGroup group = getGroup(nfrom, nto);

                        GraphEdge ge = new GraphEdge(nfrom, nto, linkPath);
                        group.getPaths().add(ge);
                    }
                }
            }

            // Lengths are set only after all edges are added, because each length is the minimum
            // over its whole group.
            for (GraphEdgeGroup graphEdgeGroup : getEdgeGroups()) {
                ((InetGraphEdgeGroup) graphEdgeGroup).updateLength();
            }
        }

        // The base class runs last, after nodes and groups are current.
        super.loadNodes();
    }

    /**
     * Returns the first existing group that matches the pair. Otherwise it creates a group and
     * flags it shortest when either endpoint is the other's predecessor in the Dijkstra result.
     * The new group is added to the list while loadNodes holds its lock.
     */
    private GraphEdgeGroup getGroup(InetGraphNode a, InetGraphNode b) {
        Iterator<GraphEdgeGroup> iterator = getEdgeGroups().iterator();
        while (iterator.hasNext()) {
            GraphEdgeGroup graphEdgeGroup = iterator.next();
            if (graphEdgeGroup.match(a, b)) {
                return graphEdgeGroup;
            }
        }

        GraphEdgeGroup ng = new InetGraphEdgeGroup(a, b);

        IPv6Address aprev = controller.getIpv6Router().getKlalbRouteProtol().getDijkstraPrevNode(a.getAddress());
        IPv6Address bprev = controller.getIpv6Router().getKlalbRouteProtol().getDijkstraPrevNode(b.getAddress());

        if (b.getAddress().equals(aprev) || a.getAddress().equals(bprev)) {
            ng.setShortest(true);
        }

        getEdgeGroups().add(ng);

        return ng;
    }

}
