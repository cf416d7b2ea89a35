/*
 * Builds a setting row with the grey label on the left and a borderless, transparent,
 * right-aligned text field filling the rest of the width, reached through getTextField.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class TextSettingItem extends SettingItem {
	protected JTextField textField = new JTextField();

	public JTextField getTextField() {
		return textField;
	}

	public TextSettingItem(String text, int w, int h) {
		this(text, UIEnv.getFont().deriveFont(15f), w, h);
	}

	public TextSettingItem(String text, Font deriveFont, int w, int h) {
		super(text, deriveFont, w, h);
		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		getPanel().add(textField,BorderLayout.CENTER);
		// Ten columns only set the preferred width; in the center region the field still stretches
		// to the space left.
		textField.setColumns(10);
		textField.setBorder(null);
		textField.setOpaque(false);
		textField.setBackground(new Color(0,0,0,0));
		label.setForeground(Color.GRAY);
	}

}
