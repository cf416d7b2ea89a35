/*
 * Builds a setting row with the grey label on the left, a transparent slider in the middle and a
 * text label on the right, both reached through getters. The right-hand label starts empty, so its
 * text is left to callers.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JSlider;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class SliderSettingItem extends SettingItem {
	protected JSlider slider;
	protected JLabel labelx;
	public JLabel getLabelx() {
		return labelx;
	}

	public JSlider getSlider() {
		return slider;
	}

	public SliderSettingItem(String text, int w, int h) {
		this(text, UIEnv.getFont().deriveFont(15f), w, h);
	}

	public SliderSettingItem(String text, Font deriveFont, int w, int h) {
		super(text, deriveFont, w, h);
		BorderLayout borderLayout = (BorderLayout) getPanel().getLayout();
		slider = new JSlider();
		getPanel().add(slider, BorderLayout.CENTER);
		slider.setBorder(null);
		slider.setOpaque(false);
		slider.setBackground(new Color(0,0,0,0));
		label.setForeground(Color.GRAY);
		labelx = new JLabel();
		getPanel().add(labelx,BorderLayout.EAST);
		labelx.setFont(labelx.getFont());
		labelx.setBorder(null);
		labelx.setOpaque(false);
		labelx.setBackground(new Color(0,0,0,0));
		// A fixed preferred width in the east region keeps the slider's width stable when the
		// label's text changes length.
		labelx.setPreferredSize(new Dimension(40,h));
	}

}
