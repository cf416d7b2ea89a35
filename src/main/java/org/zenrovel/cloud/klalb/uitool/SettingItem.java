/*
 * Base row for the settings widgets: a fixed-size panel with a half-transparent background holding
 * an inner transparent panel. The label sits on the inner panel's west side, and subclasses add
 * their control to its center or east through getPanel.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class SettingItem extends JPanel {
	protected JLabel label;
	private JPanel sub;
	public JLabel getLabel() {
		return label;
	}
	public SettingItem(String text, int w, int h) {
		this(text, UIEnv.getFont().deriveFont(15f), w, h);
	}
	public JPanel getPanel() {
		return sub;
	}
	public SettingItem(String text, Font f, int w, int h) {
		setSize(w, h);
		setPreferredSize(new Dimension(w, h));
		setBackground(UIEnv.getHalfTransparentDefaultColor());
		SpringLayout springLayout = new SpringLayout();
		setLayout(springLayout);
		sub = new JPanel();
		// The inner panel spans the full height and is inset 20 pixels from each side, so a
		// 400-pixel row gives it 360 pixels.
		springLayout.putConstraint(SpringLayout.NORTH, sub, 0, SpringLayout.NORTH, this);
		springLayout.putConstraint(SpringLayout.WEST, sub, +20, SpringLayout.WEST, this);
		springLayout.putConstraint(SpringLayout.SOUTH, sub, 0, SpringLayout.SOUTH, this);
		springLayout.putConstraint(SpringLayout.EAST, sub, -20, SpringLayout.EAST, this);
		sub.setOpaque(false);
		add(sub);
		sub.setLayout(new BorderLayout(5, 0));
		label = new JLabel(text);
		label.setFont(f);
		sub.add(label, BorderLayout.WEST);
	}

}
