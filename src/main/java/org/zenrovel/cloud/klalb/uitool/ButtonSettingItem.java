/*
 * Builds a setting row with the grey label on the left and a borderless, transparent, underlined
 * button on the right. The button's text comes from the resource bundle, and callers attach
 * behaviour through getButton.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class ButtonSettingItem extends SettingItem {
	/**
	 * Created in the field initializer, so it exists before the constructor body styles it and
	 * adds it to the row.
	 */
	protected JButton button = new JButton(UIEnv.getRsb().getString("clicktoopen")+">>");

	public JButton getButton() {
		return button;
	}

	public ButtonSettingItem(String text, int w, int h) {
		this(text, UIEnv.getFont().deriveFont(15f), w, h);
	}

	public ButtonSettingItem(String text, Font deriveFont, int w, int h) {
		super(text, deriveFont, w, h);
		button.setHorizontalAlignment(SwingConstants.RIGHT);
		// Derives an underlined copy of the button's current font from a single-entry attribute
		// map, keeping its family and size.
		button.setFont(button.getFont().deriveFont(Map.of(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON)));
		getPanel().add(button,BorderLayout.EAST);
		button.setBorder(null);
		button.setOpaque(false);
		button.setBackground(new Color(0,0,0,0));
		label.setForeground(Color.GRAY);
	}

}
