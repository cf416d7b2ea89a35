/*
 * Draws a network graph and lays it out. Subclasses fill the node map and edge groups and then
 * call loadNodes, and repeated runPhy steps move the nodes. Positions live in graph coordinates:
 * updateBounds shifts them into view through the translate values and sizes the panel by scale,
 * and paintComponent and toGraph apply that same transform in opposite directions. The edge group
 * list is shared under its own lock by subclasses, paint and physics. The node map is concurrent,
 * so each of them iterates it without a lock.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.srv6.KLALBRoutingProtocol;

/**
 * A zoomable graph of nodes (keyed by address) joined by edge groups, laid out by a
 * force-directed step ({@link #runPhy()}): nodes repel each other, each edge group pulls its two
 * nodes toward the group's length, and a weak pull toward the centre keeps the graph together.
 * A node's screen position is {@code (node + translate) * scale}. Mouse events on a node go to that
 * node's listeners (in panel coordinates) before the panel's own; a left drag on a node moves it.
 */
public class GraphPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Border in graph units around the outermost nodes, applied before scaling; the initial
	 * preferred size is twice this, 300 by 300.
	 */
	private static final double MARGIN = 150;
	/**
	 * Diameter in pixels of a node picture and of its hit circle, so a hit must lie within 30
	 * units of the node centre.
	 */
	private static final int NODE_SIZE = 60;
	/**
	 * Pairwise push is REPULSION / d², so two nodes 100 apart push each other with a force of 5
	 * per step.
	 */
	private static final double REPULSION = 50000;
	/**
	 * Spring force is SPRING * (d - length), so an edge 100 units longer than its target pulls
	 * each end by 5.
	 */
	private static final double SPRING = 0.05;
	/**
	 * Pull toward the centroid of all nodes, proportional to distance: a node 500 units away gets
	 * a force of 1.
	 */
	private static final double GRAVITY = 0.002;
	/**
	 * Velocity is multiplied by this every step, so motion dies out once the forces balance.
	 */
	private static final double DAMPING = 0.85;
	/**
	 * Caps how far a node moves in one step, which keeps huge forces from overlapping nodes from
	 * throwing them off screen.
	 */
	private static final double MAX_SPEED = 40;
	/**
	 * Group lengths are clamped to the range from MIN_LENGTH to MAX_LENGTH before use as spring
	 * targets.
	 */
	private static final double MIN_LENGTH = 80;
	private static final double MAX_LENGTH = 3000;

	/**
	 * Concurrent so that physics, paint and hit tests can iterate it while other threads add or
	 * remove nodes.
	 */
	private final Map<IPv6Address, GraphNode> nodes = new ConcurrentHashMap<>();
	/**
	 * A plain list, so every reader and writer synchronises on the list itself.
	 */
	private final List<GraphEdgeGroup> edgeGroups = new ArrayList<>();
	private final Random random = new Random();
	/**
	 * Volatile because setScale and updateBounds may run on a different thread from painting and
	 * mouse handling.
	 */
	private volatile double scale = 1;
	private volatile double translateX = MARGIN;
	private volatile double translateY = MARGIN;

	/**
	 * The node under the last press, kept until release so the release reaches that node even if
	 * the pointer has left it.
	 */
	private GraphNode pressedNode;
	/**
	 * Set only by a left-button press on a node, which also pins the node so physics leaves it
	 * where the mouse puts it.
	 */
	private GraphNode draggedNode;
	private GraphNode hoverNode;
	/**
	 * Grab point minus node centre at press time, so the node does not jump to centre itself under
	 * the cursor.
	 */
	private Vector2 dragOffset;

	public GraphPanel() {
		setPreferredSize(new Dimension((int) (2 * MARGIN), (int) (2 * MARGIN)));
		// Lets processMouseEvent and processMouseMotionEvent receive events even when no listener
		// is registered on the panel.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	public Map<IPv6Address, GraphNode> getNodes() {
		return nodes;
	}

	/** Callers that change the groups hold this list's lock, as paint and physics do. */
	public List<GraphEdgeGroup> getEdgeGroups() {
		return edgeGroups;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
		repaint();
	}

	public double getTranslateX() {
		return translateX;
	}

	public double getTranslateY() {
		return translateY;
	}

	/** A spawn point near the middle of the current nodes. */
	protected Vector2 getRandomPos() {
		// Taken over a snapshot of the nodes; with no nodes the centroid is (0, 0).
		Vector2 c = centroid(new ArrayList<>(nodes.values()));
		double a = random.nextDouble() * 2 * Math.PI;
		// Distance from the centroid is between 50 and 200, at a random angle.
		double r = 50 + random.nextDouble() * 150;
		return new Vector2(c.x + r * Math.cos(a), c.y + r * Math.sin(a));
	}

	/**
	 * Called after subclasses refresh nodes and groups: drops groups whose nodes are gone and
	 * re-measures the bounds.
	 */
	protected void loadNodes() {
		synchronized (edgeGroups) {
			// GraphNode does not override equals, so containsValue tests identity. A group
			// survives only while both of its node objects are still values in the map.
			edgeGroups.removeIf(g -> !nodes.containsValue(g.nodeA) || !nodes.containsValue(g.nodeB));
		}
		// If the node being dragged was removed, later drag events stop moving it.
		GraphNode d = draggedNode;
		if (d != null && !nodes.containsValue(d)) {
			draggedNode = null;
		}
		updateBounds();
	}

	/**
	 * Places the content so that every node is at least a margin from the top-left corner and sets
	 * the preferred size to the scaled extent plus margins.
	 */
	public void updateBounds() {
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (GraphNode n : nodes.values()) {
			minX = Math.min(minX, n.x);
			minY = Math.min(minY, n.y);
			maxX = Math.max(maxX, n.x);
			maxY = Math.max(maxY, n.y);
		}
		// An empty map leaves min above max, so the bounds collapse to the origin.
		if (minX > maxX) {
			minX = minY = maxX = maxY = 0;
		}
		// Puts the leftmost node at MARGIN: for example, minX = -40 gives translateX = 190.
		translateX = MARGIN - minX;
		translateY = MARGIN - minY;
		double s = scale;
		// Example: nodes spanning 0 to 400 in x at scale 0.5 give a width of ceil((400 + 300) *
		// 0.5) = 350.
		setPreferredSize(new Dimension((int) Math.ceil((maxX - minX + 2 * MARGIN) * s),
				(int) Math.ceil((maxY - minY + 2 * MARGIN) * s)));
		revalidate();
	}

	/** One step of the force-directed layout. */
	public synchronized void runPhy() {
		List<GraphNode> ns = new ArrayList<>(nodes.values());
		int n = ns.size();
		if (n == 0) {
			return;
		}
		List<GraphEdgeGroup> gs;
		synchronized (edgeGroups) {
			// The groups are copied so the lock is held only for the copy and not for the whole
			// step.
			gs = new ArrayList<>(edgeGroups);
		}
		// Maps each node in the snapshot to its slot in the force arrays. Groups with a node
		// outside the snapshot are skipped below.
		Map<GraphNode, Integer> index = new IdentityHashMap<>();
		for (int i = 0; i < n; i++) {
			index.put(ns.get(i), i);
		}
		double[] fx = new double[n];
		double[] fy = new double[n];
		for (int i = 0; i < n; i++) {
			GraphNode a = ns.get(i);
			// Each pair is visited once, and equal and opposite forces are added to both nodes.
			for (int j = i + 1; j < n; j++) {
				GraphNode b = ns.get(j);
				double dx = a.x - b.x;
				double dy = a.y - b.y;
				double d2 = dx * dx + dy * dy;
				// With d² forced to 1 the force is 50000 times a random component between -0.5 and
				// 0.5, up to 25000, and MAX_SPEED then limits the resulting move to 40.
				if (d2 < 1) {
					// coincident nodes: push apart in a random direction
					dx = random.nextDouble() - 0.5;
					dy = random.nextDouble() - 0.5;
					d2 = 1;
				}
				double d = Math.sqrt(d2);
				// Example: nodes 200 apart get 50000 / 40000 = 1.25.
				double f = REPULSION / d2;
				fx[i] += f * dx / d;
				fy[i] += f * dy / d;
				fx[j] -= f * dx / d;
				fy[j] -= f * dy / d;
			}
		}
		for (GraphEdgeGroup g : gs) {
			Integer ia = index.get(g.nodeA);
			Integer ib = index.get(g.nodeB);
			// Self-loops are skipped because their direction is undefined.
			if (ia == null || ib == null || g.nodeA == g.nodeB) {
				continue;
			}
			// Example: a length of 20 becomes 80, and a length of 5000 becomes 3000.
			double len = Math.max(MIN_LENGTH, Math.min(MAX_LENGTH, g.length));
			double dx = g.nodeB.x - g.nodeA.x;
			double dy = g.nodeB.y - g.nodeA.y;
			// A floor of 1 avoids dividing by zero when the two nodes coincide.
			double d = Math.max(1, Math.sqrt(dx * dx + dy * dy));
			// Positive when the edge is stretched, which pulls A toward B and B toward A; negative
			// when the edge is compressed, which pushes them apart.
			double f = SPRING * (d - len);
			fx[ia] += f * dx / d;
			fy[ia] += f * dy / d;
			fx[ib] -= f * dx / d;
			fy[ib] -= f * dy / d;
		}
		// The centroid comes from positions before any node moves in this step, so every node is
		// pulled toward the same point.
		Vector2 c = centroid(ns);
		for (int i = 0; i < n; i++) {
			GraphNode a = ns.get(i);
			if (a.pinned) {
				// The velocity is zeroed so a dragged node does not fly off with stale momentum
				// when it is released.
				a.vx = a.vy = 0;
				continue;
			}
			// Force is added to velocity as if per unit step, and the damping applies to the whole
			// sum.
			a.vx = (a.vx + fx[i] + GRAVITY * (c.x - a.x)) * DAMPING;
			a.vy = (a.vy + fy[i] + GRAVITY * (c.y - a.y)) * DAMPING;
			double v = Math.sqrt(a.vx * a.vx + a.vy * a.vy);
			// The vector is scaled down while its direction is kept: a speed of 80 is halved to
			// 40.
			if (v > MAX_SPEED) {
				a.vx *= MAX_SPEED / v;
				a.vy *= MAX_SPEED / v;
			}
			a.x += a.vx;
			a.y += a.vy;
		}
	}

	private static Vector2 centroid(List<GraphNode> ns) {
		Vector2 c = new Vector2(0, 0);
		for (GraphNode n : ns) {
			c.x += n.x;
			c.y += n.y;
		}
		if (!ns.isEmpty()) {
			c.x /= ns.size();
			c.y /= ns.size();
		}
		return c;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Works on a copy so the scale and translate stay off the caller's Graphics; dispose
		// releases the copy.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Scale first, then translate, so a graph point p lands at (p + translate) * scale on the
		// panel.
		g2.scale(scale, scale);
		g2.translate(translateX, translateY);
		// Edges are drawn first so that nodes paint over the line ends.
		synchronized (edgeGroups) {
			for (GraphEdgeGroup grp : edgeGroups) {
				paintEdgeGroup(g2, grp);
			}
		}
		g2.setFont(getFont().deriveFont(Font.PLAIN, 12f));
		for (GraphNode n : nodes.values()) {
			paintNode(g2, n);
		}
		g2.dispose();
	}

	private void paintEdgeGroup(Graphics2D g, GraphEdgeGroup grp) {
		g.setColor(grp.shortest ? new Color(0, 160, 0) : Color.GRAY);
		g.setStroke(new BasicStroke(grp.shortest ? 3f : 1.5f));
		g.draw(new Line2D.Double(grp.nodeA.x, grp.nodeA.y, grp.nodeB.x, grp.nodeB.y));
		int count = grp.paths.size();
		// A single link gets no label; two or more get "x" and the count at the midpoint.
		if (count > 1) {
			g.drawString("x" + count, (float) ((grp.nodeA.x + grp.nodeB.x) / 2),
					(float) ((grp.nodeA.y + grp.nodeB.y) / 2));
		}
	}

	private void paintNode(Graphics2D g, GraphNode n) {
		double h = NODE_SIZE / 2.0;
		// The picture is placed so that its centre sits on the node position.
		g.drawImage(n.getCurrentImage(), (int) Math.round(n.x - h), (int) Math.round(n.y - h), null);
		if (n == hoverNode) {
			g.setColor(new Color(255, 160, 0));
			g.setStroke(new BasicStroke(2f));
			g.draw(new Ellipse2D.Double(n.x - h - 3, n.y - h - 3, NODE_SIZE + 6, NODE_SIZE + 6));
		}
		String text = n.text;
		if (text != null && !text.isEmpty()) {
			FontMetrics fm = g.getFontMetrics();
			g.setColor(n.color);
			// The label is centred horizontally and its baseline sits the font ascent plus 2 below
			// the picture.
			g.drawString(text, (float) (n.x - fm.stringWidth(text) / 2.0), (float) (n.y + h + fm.getAscent() + 2));
		}
	}

	/** Converts a panel point to graph coordinates. */
	private Vector2 toGraph(Point p) {
		// Inverse of the paint transform. Example: at scale 2 and translateX 150, panel x 400
		// becomes 400 / 2 - 150 = 50.
		return new Vector2(p.x / scale - translateX, p.y / scale - translateY);
	}

	/** The top-most node whose circle holds the point, or null. */
	private GraphNode nodeAt(Point p) {
		Vector2 v = toGraph(p);
		double r2 = NODE_SIZE * NODE_SIZE / 4.0;
		GraphNode hit = null;
		// The last match wins. While the map is unchanged, this is the node painted last, which
		// appears on top.
		for (GraphNode n : nodes.values()) {
			double dx = n.x - v.x;
			double dy = n.y - v.y;
			if (dx * dx + dy * dy <= r2) {
				hit = n;
			}
		}
		return hit;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			// Recorded for any button, but only the left button starts a drag.
			pressedNode = nodeAt(e.getPoint());
			if (pressedNode != null && e.getButton() == MouseEvent.BUTTON1) {
				Vector2 p = toGraph(e.getPoint());
				draggedNode = pressedNode;
				draggedNode.pinned = true;
				dragOffset = new Vector2(p.x - draggedNode.x, p.y - draggedNode.y);
			}
			// Node listeners get the press whatever the button, before the panel's own listeners
			// do in super.
			forward(pressedNode, e);
			break;
		case MouseEvent.MOUSE_RELEASED:
			// A release goes to the pressed node when there is one, and otherwise to whatever node
			// lies under the pointer.
			GraphNode target = pressedNode != null ? pressedNode : nodeAt(e.getPoint());
			if (draggedNode != null) {
				// Unpinning hands the node back to physics at the position where it was dropped.
				draggedNode.pinned = false;
				draggedNode = null;
			}
			pressedNode = null;
			forward(target, e);
			break;
		case MouseEvent.MOUSE_CLICKED:
			// A click goes to the node under the pointer, which may differ from the pressed node
			// if the mouse moved.
			forward(nodeAt(e.getPoint()), e);
			break;
		case MouseEvent.MOUSE_EXITED:
			setHover(null, e);
			break;
		default:
			break;
		}
		super.processMouseEvent(e);
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		GraphNode d = draggedNode;
		// Returning before super keeps the drag from the panel's own motion listeners.
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && d != null) {
			// a node drag moves the node only; the panel's own listeners (panning) do not see it
			Vector2 p = toGraph(e.getPoint());
			d.x = p.x - dragOffset.x;
			d.y = p.y - dragOffset.y;
			repaint();
			return;
		}
		if (e.getID() == MouseEvent.MOUSE_MOVED) {
			// Hover is updated only on plain moves, so it stays fixed during a drag.
			setHover(nodeAt(e.getPoint()), e);
		}
		super.processMouseMotionEvent(e);
	}

	private void setHover(GraphNode n, MouseEvent e) {
		// Nothing happens when the pointer stays over the same node or stays off all nodes, so the
		// node listeners see each enter and exit once.
		if (n == hoverNode) {
			return;
		}
		if (hoverNode != null) {
			// A synthetic event with the panel as its source and panel coordinates, since nodes
			// are not components.
			forward(hoverNode, new MouseEvent(this, MouseEvent.MOUSE_EXITED, e.getWhen(), e.getModifiersEx(), e.getX(),
					e.getY(), 0, false));
		}
		hoverNode = n;
		if (n != null) {
			forward(n, new MouseEvent(this, MouseEvent.MOUSE_ENTERED, e.getWhen(), e.getModifiersEx(), e.getX(),
					e.getY(), 0, false));
		}
		setCursor(Cursor.getPredefinedCursor(n != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		repaint();
	}

	/**
	 * Dispatches by event id to each node listener in order; motion events and other ids are
	 * ignored.
	 */
	private static void forward(GraphNode n, MouseEvent e) {
		if (n == null) {
			return;
		}
		for (MouseListener l : n.listeners) {
			switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				l.mousePressed(e);
				break;
			case MouseEvent.MOUSE_RELEASED:
				l.mouseReleased(e);
				break;
			case MouseEvent.MOUSE_CLICKED:
				l.mouseClicked(e);
				break;
			case MouseEvent.MOUSE_ENTERED:
				l.mouseEntered(e);
				break;
			case MouseEvent.MOUSE_EXITED:
				l.mouseExited(e);
				break;
			default:
				break;
			}
		}
	}

	/** A 2D point or vector in graph coordinates. */
	public static class Vector2 {
		public double x;
		public double y;

		public Vector2(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	/** A node: a label, a colour for text and outline, a position and a "marked" flag (the local node). */
	public static class GraphNode {
		/**
		 * Copy-on-write so that listeners can be added while a dispatch is iterating over them.
		 */
		private final List<MouseListener> listeners = new CopyOnWriteArrayList<>();
		private volatile String text;
		private final Color color;
		private final boolean marked;
		/**
		 * Volatile because physics and dragging write the position while paint and hit tests read
		 * it.
		 */
		private volatile double x;
		private volatile double y;
		/**
		 * Read and written only in runPhy, which is synchronized.
		 */
		private double vx;
		private double vy;
		private volatile boolean pinned;
		/**
		 * Drawn once on first use. The colour and the marked flag are final, so the cached picture
		 * never goes stale.
		 */
		private BufferedImage image;

		public GraphNode() {
			this("", Color.BLACK, 0, 0, false);
		}

		public GraphNode(String text, Color color, double x, double y, boolean marked) {
			this.text = text;
			this.color = color;
			this.x = x;
			this.y = y;
			this.marked = marked;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void addMouseListener(MouseListener l) {
			listeners.add(l);
		}

		/** The node's picture, fully drawn ({@value GraphPanel#NODE_SIZE} px square). */
		public synchronized Image getCurrentImage() {
			// Synchronized so that two threads asking at once do not each build an image.
			if (image == null) {
				image = new BufferedImage(NODE_SIZE, NODE_SIZE, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// Marked nodes get their own fill colour and, below, an outline twice as thick.
				g.setColor(marked ? new Color(230, 120, 30) : new Color(70, 130, 180));
				g.fillOval(3, 3, NODE_SIZE - 6, NODE_SIZE - 6);
				g.setColor(new Color(255, 255, 255, 90));
				// A small translucent white oval painted over the fill as a highlight.
				g.fillOval(NODE_SIZE / 4, NODE_SIZE / 6, NODE_SIZE / 3, NODE_SIZE / 4);
				g.setColor(color);
				g.setStroke(new BasicStroke(marked ? 4f : 2f));
				g.drawOval(3, 3, NODE_SIZE - 6, NODE_SIZE - 6);
				g.dispose();
			}
			return image;
		}
	}

	/** One link between two nodes. */
	public static class GraphEdge {
		protected final GraphNode from;
		protected final GraphNode to;
		protected final KLALBRoutingProtocol.LinkDirection linkPath;

		public GraphEdge(GraphNode from, GraphNode to, KLALBRoutingProtocol.LinkDirection linkPath) {
			this.from = from;
			this.to = to;
			this.linkPath = linkPath;
		}
	}

	/** All links between one pair of nodes, drawn as one line of one length. */
	public static class GraphEdgeGroup {
		private final GraphNode nodeA;
		private final GraphNode nodeB;
		/**
		 * Copy-on-write so paint can read the link count while links are added or removed.
		 */
		private final List<GraphEdge> paths = new CopyOnWriteArrayList<>();
		/**
		 * Starts at the minimum spring length until setLength is called. runPhy clamps whatever
		 * value is set.
		 */
		private volatile double length = MIN_LENGTH;
		private volatile boolean shortest;

		public GraphEdgeGroup(GraphNode nodeA, GraphNode nodeB) {
			this.nodeA = nodeA;
			this.nodeB = nodeB;
		}

		/**
		 * Returns the same list as getPaths.
		 */
		public List<GraphEdge> getEdges() {
			return paths;
		}

		public List<GraphEdge> getPaths() {
			return paths;
		}

		public void setLength(double length) {
			this.length = length;
		}

		public void setShortest(boolean shortest) {
			this.shortest = shortest;
		}

		/** True for the same pair of nodes in either order. */
		public boolean match(GraphNode a, GraphNode b) {
			// Compares by identity, not by equals.
			return (nodeA == a && nodeB == b) || (nodeA == b && nodeB == a);
		}
	}
}
