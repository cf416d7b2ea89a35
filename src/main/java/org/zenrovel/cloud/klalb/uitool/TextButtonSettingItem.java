/*
 * Builds a setting row with the grey label on the left, a borderless right-aligned text field in
 * the middle and a plain button on the right. The button starts with no text or action, which
 * callers add through getButton.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class TextButtonSettingItem extends SettingItem {
	protected JTextField textField;
	protected JButton button;
	
	public JButton getButton() {
		return button;
	}

	public JTextField getTextField() {
		return textField;
	}

	public TextButtonSettingItem(String text, int w, int h) {
		this(text, UIEnv.getFont().deriveFont(15f), w, h);
	}

	public TextButtonSettingItem(String text, Font deriveFont, int w, int h) {
		super(text, deriveFont, w, h);
		BorderLayout borderLayout = (BorderLayout) getPanel().getLayout();
		textField = new JTextField();
		// Right alignment puts typed text against the button side of the field.
		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		getPanel().add(textField, BorderLayout.CENTER);
		textField.setColumns(10);
		textField.setBorder(null);
		textField.setOpaque(false);
		textField.setBackground(new Color(0,0,0,0));
		label.setForeground(Color.GRAY);
		button = new JButton();
		getPanel().add(button, BorderLayout.EAST);
		button.setFont(button.getFont());
		button.setBackground(new Color(0,0,0,0));
	}

}
