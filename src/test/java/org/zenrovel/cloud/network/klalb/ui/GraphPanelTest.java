/*
 * Drives GraphPanel without showing it. Nodes are keyed by addresses and joined by an edge group
 * with a target length, and the force layout is stepped by calling runPhy repeatedly. Mouse events
 * are dispatched straight to the panel at pixel positions computed from a node's graph
 * coordinates, the panel's translation and its scale, to check whether a press lands on a node or
 * on the panel.
 */
package org.zenrovel.cloud.network.klalb.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.network.ipv6.IPv6Address;

class GraphPanelTest {

	private static IPv6Address addr(int i) {
		// Distinct keys in fd00::/16 that differ only in the low 64 bits, which equal i.
		return IPv6Address.valueOf(0xfd00L << 48, i);
	}

	@Test
	void physicsSettlesLinkedNodesNearTheGroupLength() {
		GraphPanel g = new GraphPanel();
		GraphPanel.GraphNode a = new GraphPanel.GraphNode("a", Color.BLACK, 0, 0, true);
		GraphPanel.GraphNode b = new GraphPanel.GraphNode("b", Color.BLACK, 5, 3, false);
		GraphPanel.GraphNode c = new GraphPanel.GraphNode("c", Color.BLACK, 2, -4, false);
		g.getNodes().put(addr(1), a);
		g.getNodes().put(addr(2), b);
		g.getNodes().put(addr(3), c);
		// Only a and b are linked, with a target length of 300; c has no edge.
		GraphPanel.GraphEdgeGroup grp = new GraphPanel.GraphEdgeGroup(a, b);
		grp.setLength(300);
		g.getEdgeGroups().add(grp);
		// 3000 steps are taken as enough to settle; the distance then only has to come within 30
		// of the target length.
		for (int i = 0; i < 3000; i++) {
			g.runPhy();
		}
		assertEquals(300, Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()), 30);
		// the unlinked node is pushed clear of both, not left on top of them
		assertTrue(Math.hypot(c.getX() - a.getX(), c.getY() - a.getY()) > 150);
		assertTrue(Math.hypot(c.getX() - b.getX(), c.getY() - b.getY()) > 150);
	}

	@Test
	void mouseOnANodeGoesToTheNodeAndDraggingItDoesNotPan() {
		GraphPanel g = new GraphPanel();
		GraphPanel.GraphNode a = new GraphPanel.GraphNode("a", Color.BLACK, 40, 70, false);
		g.getNodes().put(addr(1), a);
		g.setScale(2);
		// updateBounds sets the translation that the pixel formula below reads, so it must run
		// first.
		g.updateBounds();
		// A pixel position is (graph coordinate + translation) × scale, rounded to whole pixels.
		int x = (int) Math.round((a.getX() + g.getTranslateX()) * g.getScale());
		int y = (int) Math.round((a.getY() + g.getTranslateY()) * g.getScale());

		AtomicInteger nodeReleases = new AtomicInteger();
		AtomicInteger panelDrags = new AtomicInteger();
		a.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				nodeReleases.incrementAndGet();
			}
		});
		g.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				panelDrags.incrementAndGet();
			}
		});
		int b1 = InputEvent.BUTTON1_DOWN_MASK;
		g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_PRESSED, 0, b1, x, y, 1, false, MouseEvent.BUTTON1));
		// A drag of (20, -10) px moves the node by (10, -5) graph units, from (40, 70) to (50,
		// 65).
		g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_DRAGGED, 0, b1, x + 20, y - 10, 1, false, MouseEvent.BUTTON1));
		g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_RELEASED, 0, 0, x + 20, y - 10, 1, false, MouseEvent.BUTTON1));
		// 20 px at scale 2 is 10 graph units
		assertEquals(50, a.getX(), 1e-9);
		assertEquals(65, a.getY(), 1e-9);
		// The release goes to the node's own listener exactly once, and a drag that starts on a
		// node never reaches the panel's motion listeners.
		assertEquals(1, nodeReleases.get());
		assertEquals(0, panelDrags.get());

		// away from any node a drag reaches the panel's own listeners (the GUI pans with them)
		g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_PRESSED, 0, b1, 1, 1, 1, false, MouseEvent.BUTTON1));
		g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_DRAGGED, 0, b1, 30, 30, 1, false, MouseEvent.BUTTON1));
		assertEquals(1, panelDrags.get());
		assertEquals(1, nodeReleases.get());
	}
}
