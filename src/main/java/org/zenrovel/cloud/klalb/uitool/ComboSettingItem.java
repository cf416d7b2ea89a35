/*
 * Builds a setting row with a grey label on the left and an empty, non-opaque combo box filling
 * the remaining width; callers fill and read it through getComboBox.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JComboBox;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class ComboSettingItem extends SettingItem {
	private JComboBox comboBox;

	public JComboBox getComboBox() {
		return comboBox;
	}

	public ComboSettingItem(String text, int w, int h) {
		this(text, UIEnv.getFont().deriveFont(15f), w, h);
	}

	public ComboSettingItem(String text, Font deriveFont, int w, int h) {
		super(text, deriveFont, w, h);
		label.setForeground(Color.GRAY);
		comboBox = new JComboBox();
		comboBox.setOpaque(false);
		getPanel().add(comboBox, BorderLayout.CENTER);
	}

}
