/*
 * The scroller shows the view, whose RowLayout sizes it to the fixed viewWidth and the summed
 * height of the visible rows. The horizontal bar is off, so nothing scrolls sideways. Changes to
 * the rows take effect once updateScrool runs the layout again.
 */
package org.zenrovel.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * A vertical-only scroll list. Rows added to {@link #getView()} are stacked top-down in add order
 * at their preferred sizes; invisible rows take no space. The pane itself is a BorderLayout panel
 * with the scroller at CENTER, so callers may put buttons around it.
 */
public class YScrollPane extends JPanel {
	private static final long serialVersionUID = 1L;

	private final int viewWidth;
	private final JPanel view;
	private final JScrollPane scroll;

	public YScrollPane(int viewWidth) {
		super(new BorderLayout());
		this.viewWidth = viewWidth;
		view = new JPanel(new RowLayout());
		view.setOpaque(false);
		scroll = new JScrollPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		scroll.setBorder(null);
		// Scrolls 16 pixels per unit step.
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
	}

	public JPanel getView() {
		return view;
	}

	/**
	 * Re-measures the rows after some were added, removed, shown or hidden. Safe to call from any
	 * thread.
	 */
	public void updateScrool() {
		if (!SwingUtilities.isEventDispatchThread()) {
			// Off the event thread the call reposts itself there, so the layout and painting calls
			// below run only on the event thread.
			SwingUtilities.invokeLater(this::updateScrool);
			return;
		}
		// revalidate recomputes the view's preferred height, so the scroller can size its bar.
		view.revalidate();
		view.repaint();
		repaint();
	}

	/** Stacks the visible children at x=0, each at its preferred size. */
	private class RowLayout implements LayoutManager {

		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			int h = 0;
			for (Component c : parent.getComponents()) {
				if (c.isVisible()) {
					h += c.getPreferredSize().height;
				}
			}
			// Width is always viewWidth, whatever the rows' own widths. Height is the sum of the
			// visible rows, so an empty view is viewWidth by 0.
			return new Dimension(viewWidth, h);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		@Override
		public void layoutContainer(Container parent) {
			int y = 0;
			for (Component c : parent.getComponents()) {
				if (c.isVisible()) {
					Dimension d = c.getPreferredSize();
					// Rows keep their preferred width and are not stretched to the view's width.
					c.setBounds(0, y, d.width, d.height);
					y += d.height;
				}
			}
		}
	}
}
