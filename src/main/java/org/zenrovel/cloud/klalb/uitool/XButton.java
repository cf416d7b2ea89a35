/*
 * Swing button whose constructors all turn off the standard content-area fill, so that paint first
 * draws a rounded rectangle in the background colour and the normal button painting then draws
 * over it.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * 圆角背景按钮
 */
public class XButton extends JButton {

	public XButton() {
		super();
		super.setContentAreaFilled(false);
	}

	public XButton(Action a) {
		super(a);
		super.setContentAreaFilled(false);
	}

	public XButton(Icon icon) {
		super(icon);
		super.setContentAreaFilled(false);
	}

	public XButton(String text, Icon icon) {
		super(text, icon);
		super.setContentAreaFilled(false);
	}

	public XButton(String text) {
		super(text);
		super.setContentAreaFilled(false);
	}

	@Override
	public void paint(Graphics g) {
		g.setColor(getBackground());
		// Corners use 20-pixel arcs. Width and height minus one keep the outline inside the
		// component's bounds.
		g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);
		super.paint(g);
	}

}
