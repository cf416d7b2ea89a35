/*
 * The constructor builds the whole window. A root panel owns the EDGE-wide border and the resize
 * listener, and holds the title bar at NORTH and the body at CENTER. The title and icon setters
 * mirror their values into the bar's labels, and one drag listener is shared by the bar and its
 * two labels. Fields are still null while JFrame's constructor runs, so the overridden methods
 * check for null before using them.
 */
package org.zenrovel.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * An undecorated frame that draws its own title bar (icon, title, minimise and close buttons).
 * Dragging the bar moves the window; dragging the thin outer edge resizes it while
 * {@link #isResizable()}. {@link #getContentPane()} is a BorderLayout body below the bar, so
 * subclasses may use all of its regions. The close button calls {@link #close()}.
 */
public class XFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Width in pixels of the resize border around the root panel; edgesAt tests the mouse position
	 * against it.
	 */
	private static final int EDGE = 4;
	private static final int BAR_HEIGHT = 30;

	private final JPanel titlepanel;
	private final JLabel titlelabel;
	private final JLabel iconlabel;
	private final JPanel body;
	private Color titleColor = new Color(60, 63, 65);

	public XFrame() {
		super();
		setUndecorated(true);
		// The close button only sends WINDOW_CLOSING, so this operation decides what close() does
		// in the end.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		titlepanel = new JPanel(new BorderLayout(6, 0)) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				g.setColor(titleColor);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		// The bar is non-opaque, so Swing paints the root behind it first. paintComponent still
		// fills the bar, and a translucent titleColor lets the root's fill show through.
		titlepanel.setOpaque(false);
		titlepanel.setPreferredSize(new java.awt.Dimension(10, BAR_HEIGHT));
		iconlabel = new JLabel();
		iconlabel.setBorder(new EmptyBorder(0, 6, 0, 0));
		titlelabel = new JLabel();
		titlepanel.add(iconlabel, BorderLayout.WEST);
		titlepanel.add(titlelabel, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
		buttons.setOpaque(false);
		JButton min = createBarButton(false);
		// ORs in ICONIFIED, so any maximized bit is kept alongside it.
		min.addActionListener(e -> setExtendedState(getExtendedState() | ICONIFIED));
		JButton cls = createBarButton(true);
		cls.addActionListener(e -> close());
		buttons.add(min);
		buttons.add(cls);
		titlepanel.add(buttons, BorderLayout.EAST);

		MouseAdapter mover = new MouseAdapter() {
			private Point pressScreen;
			private Point pressLocation;

			@Override
			public void mousePressed(MouseEvent e) {
				// The press point is kept in screen coordinates, because component coordinates
				// shift as the frame itself moves during the drag.
				pressScreen = e.getLocationOnScreen();
				pressLocation = getLocation();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// A maximized frame is not moved. pressScreen stays null until a press has
				// arrived.
				if (pressScreen != null && (getExtendedState() & MAXIMIZED_BOTH) == 0) {
					Point p = e.getLocationOnScreen();
					setLocation(pressLocation.x + p.x - pressScreen.x, pressLocation.y + p.y - pressScreen.y);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && isResizable()) {
					// XOR toggles MAXIMIZED_BOTH on and off, and only while the frame is
					// resizable.
					setExtendedState(getExtendedState() ^ MAXIMIZED_BOTH);
				}
			}
		};
		// The labels sit over the bar and receive its mouse events themselves, so each gets the
		// same listener. The buttons do not get it, so pressing them never starts a drag.
		for (Component c : new Component[] { titlepanel, titlelabel, iconlabel }) {
			c.addMouseListener(mover);
			c.addMouseMotionListener(mover);
		}

		body = new JPanel(new BorderLayout());
		JPanel root = new JPanel(new BorderLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				// Fills the whole root, including the EDGE border, with the body's background, so
				// the resize border looks like part of the window.
				g.setColor(body.getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		root.setBorder(new EmptyBorder(EDGE, EDGE, EDGE, EDGE));
		root.add(titlepanel, BorderLayout.NORTH);
		root.add(body, BorderLayout.CENTER);
		Resizer resizer = new Resizer(root);
		root.addMouseListener(resizer);
		root.addMouseMotionListener(resizer);
		setContentPane(root);
	}

	/**
	 * The body below the title bar. While the frame is still being built by JFrame this is the
	 * root pane's own content pane.
	 */
	@Override
	public Container getContentPane() {
		// Components that callers add therefore go into the body, not into the root that holds the
		// title bar.
		return body != null ? body : super.getContentPane();
	}

	public JPanel getTitlepanel() {
		return titlepanel;
	}

	public JLabel getTitlelabel() {
		return titlelabel;
	}

	/** Background of the title bar; the alpha is honoured. */
	public void setTitleColor(Color color) {
		titleColor = color;
		titlepanel.repaint();
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		// Null while JFrame's constructor runs; the frame title is still set then.
		if (titlelabel != null) {
			titlelabel.setText(title);
		}
	}

	@Override
	public void setIconImage(Image image) {
		super.setIconImage(image);
		if (iconlabel != null) {
			int s = BAR_HEIGHT - 10;
			// Scaled to BAR_HEIGHT - 10 = 20 pixels square to fit the 30-pixel bar.
			iconlabel.setIcon(image == null ? null : new ImageIcon(image.getScaledInstance(s, s, Image.SCALE_SMOOTH)));
		}
	}

	/**
	 * Closes the window the way a window manager would: WINDOW_CLOSING goes to the listeners,
	 * then the default close operation applies (hide, unless a subclass changed it).
	 */
	public void close() {
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	private JButton createBarButton(boolean closeButton) {
		JButton b = new JButton(new BarIcon(closeButton));
		b.setPreferredSize(new java.awt.Dimension(BAR_HEIGHT + 10, BAR_HEIGHT - 2));
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);
		b.setFocusPainted(false);
		b.setFocusable(false);
		// This background shows only while content-area filling is on, which the listener below
		// turns on while the mouse hovers.
		b.setBackground(closeButton ? new Color(200, 40, 40) : new Color(128, 128, 128, 120));
		b.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				b.setContentAreaFilled(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				b.setContentAreaFilled(false);
			}
		});
		return b;
	}

	/** A dash or a cross, drawn in the title label's colour. */
	private class BarIcon implements Icon {
		private final boolean cross;

		BarIcon(boolean cross) {
			this.cross = cross;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Works on a copy so the antialiasing and stroke settings do not leak into the
			// caller's Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(titlelabel.getForeground());
			g2.setStroke(new BasicStroke(1.6f));
			int s = getIconWidth() - 1;
			if (cross) {
				g2.drawLine(x, y, x + s, y + s);
				g2.drawLine(x, y + s, x + s, y);
			} else {
				g2.drawLine(x, y + s / 2, x + s, y + s / 2);
			}
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return 10;
		}

		@Override
		public int getIconHeight() {
			return 10;
		}
	}

	/** Resizes the frame from the thin border around the root panel. */
	private class Resizer extends MouseAdapter {
		private final JPanel root;
		private int edges;
		private Point pressScreen;
		private Rectangle pressBounds;

		Resizer(JPanel root) {
			this.root = root;
		}

		private int edgesAt(Point p) {
			// Bit 1 is left, 2 right, 4 top and 8 bottom. A corner combines two bits, for example
			// 5 is top-left.
			int e = 0;
			if (p.x < EDGE) e |= 1;
			if (p.x >= root.getWidth() - EDGE) e |= 2;
			if (p.y < EDGE) e |= 4;
			if (p.y >= root.getHeight() - EDGE) e |= 8;
			return e;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			int ed = isResizable() ? edgesAt(e.getPoint()) : 0;
			int c;
			switch (ed) {
			case 1: c = Cursor.W_RESIZE_CURSOR; break;
			case 2: c = Cursor.E_RESIZE_CURSOR; break;
			case 4: c = Cursor.N_RESIZE_CURSOR; break;
			case 8: c = Cursor.S_RESIZE_CURSOR; break;
			case 5: c = Cursor.NW_RESIZE_CURSOR; break;
			case 6: c = Cursor.NE_RESIZE_CURSOR; break;
			case 9: c = Cursor.SW_RESIZE_CURSOR; break;
			case 10: c = Cursor.SE_RESIZE_CURSOR; break;
			default: c = Cursor.DEFAULT_CURSOR;
			}
			root.setCursor(Cursor.getPredefinedCursor(c));
		}

		@Override
		public void mouseExited(MouseEvent e) {
			root.setCursor(Cursor.getDefaultCursor());
		}

		@Override
		public void mousePressed(MouseEvent e) {
			edges = isResizable() ? edgesAt(e.getPoint()) : 0;
			pressScreen = e.getLocationOnScreen();
			// The edges and the frame's bounds are fixed at press time. Each drag then works from
			// these, not from the previous step, so errors do not build up.
			pressBounds = getBounds();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (edges == 0 || pressScreen == null) {
				return;
			}
			Point p = e.getLocationOnScreen();
			int dx = p.x - pressScreen.x;
			int dy = p.y - pressScreen.y;
			// The minimum is 120 by 38 pixels: four bar heights wide, and the bar plus both
			// borders tall.
			int minW = 4 * BAR_HEIGHT;
			int minH = BAR_HEIGHT + 2 * EDGE;
			Rectangle r = new Rectangle(pressBounds);
			if ((edges & 2) != 0) r.width = Math.max(minW, pressBounds.width + dx);
			if ((edges & 8) != 0) r.height = Math.max(minH, pressBounds.height + dy);
			if ((edges & 1) != 0) {
				r.width = Math.max(minW, pressBounds.width - dx);
				// Moving the left edge keeps the right edge still. Bounds x = 100, width 300
				// dragged by dx = 250 give width max(120, 50) = 120 and x = 280, so the right side
				// stays at 400.
				r.x = pressBounds.x + pressBounds.width - r.width;
			}
			if ((edges & 4) != 0) {
				r.height = Math.max(minH, pressBounds.height - dy);
				r.y = pressBounds.y + pressBounds.height - r.height;
			}
			setBounds(r);
			// validate lays out the new size at once, during the drag.
			validate();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Clearing edges makes any later drag do nothing until a fresh press lands on an edge.
			edges = 0;
		}
	}
}
