/*
 * Serves as a tab header made of a title label with icon and tooltip, plus an optional close
 * button. Clicking that button removes from the owning JTabbedPane the tab whose header is this
 * panel. The panel is transparent and borderless, so only the label and button show.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

class TabPanel extends JPanel {
	private JLabel title;
	private CloseButton closebutton;
	private final JTabbedPane pane;

	public TabPanel(final String s, final JTabbedPane pane, Icon icon, String tip, boolean closable) {
		super(new BorderLayout());
		title = new JLabel(s);
		title.setIcon(icon);
		title.setToolTipText(tip);
		setToolTipText(tip);
		this.pane = pane;
		this.add(title, BorderLayout.CENTER);
		if (closable) {
			closebutton = new CloseButton();
			add(closebutton, BorderLayout.EAST);
		}
		title.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		setOpaque(false);
	}

	/**
	 * The button shows only a 10×10 close icon, with no border, fill or focus ring. The rollover
	 * icon is a second copy of the same image, so hovering does not change the look.
	 */
	private class CloseButton extends JButton {
		private ImageIcon icon;

		public CloseButton() {
			try {
				icon = new ImageIcon(
						ImageIO.read(getClass().getResource("/assets/close.png")).getScaledInstance(10, 10, Image.SCALE_SMOOTH));
				this.setSize(icon.getImage().getWidth(null), icon.getImage().getHeight(null));
				setIcon(icon);

			} catch (IOException e1) {
				e1.printStackTrace();
			}
			setContentAreaFilled(false);
			setBorder(null);

			setBorderPainted(false);
			setFocusPainted(false);
			try {
				this.setRolloverIcon(
						new ImageIcon(ImageIO.read(getClass().getResource("/assets/close.png")).getScaledInstance(10, 10,
								Image.SCALE_SMOOTH)));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			this.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// The tab is looked up by this header at click time rather than stored, so it
					// is still found after other tabs are added or removed.
					pane.remove(pane.indexOfTabComponent(TabPanel.this));
				}
			});

		}

	}
}
