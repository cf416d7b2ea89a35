/*
 * Builds a setting row with the grey label on the left and a transparent, borderless radio button
 * right-aligned in the remaining width, reached through getRadioButton. Grouping it with other
 * buttons is left to the caller.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class RadioButtonSettingItem extends SettingItem {
	protected JRadioButton button = new JRadioButton();

	public JRadioButton getRadioButton() {
		return button;
	}

	public RadioButtonSettingItem(String text, int w, int h) {
		this(text, UIEnv.getFont().deriveFont(15f), w, h);
	}

	public RadioButtonSettingItem(String text, Font deriveFont, int w, int h) {
		super(text, deriveFont, w, h);
		button.setHorizontalAlignment(SwingConstants.RIGHT);
		getPanel().add(button, BorderLayout.CENTER);
		button.setBorder(null);
		button.setOpaque(false);
		button.setBackground(new Color(0, 0, 0, 0));
		label.setForeground(Color.GRAY);
	}

}
