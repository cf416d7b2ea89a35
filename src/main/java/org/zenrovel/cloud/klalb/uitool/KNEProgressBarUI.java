/*
 * Supplies a progress-bar look that paints exactly as the basic Swing delegate does. createUI is
 * the static factory Swing's UI manager calls to get one delegate per component.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class KNEProgressBarUI extends BasicProgressBarUI {

	public KNEProgressBarUI() {
		super();
	}

	public static ComponentUI createUI(JComponent c) {
		return new KNEProgressBarUI();
	}

	@Override
	public void paintDeterminate(Graphics g, JComponent c) {
		super.paintDeterminate(g, c);
	}

	@Override
	public void paintIndeterminate(Graphics g, JComponent c) {
		super.paintIndeterminate(g, c);
	}

}
