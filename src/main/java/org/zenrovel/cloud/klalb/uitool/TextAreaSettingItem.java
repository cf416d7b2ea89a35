/*
 * Builds a setting row with the grey label on the left and a transparent, borderless multi-line
 * text area in a scroll pane filling the rest, reached through getTextArea.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class TextAreaSettingItem extends SettingItem {
	protected JTextArea textarea = new JTextArea();

	public JTextArea getTextArea() {
		return textarea;
	}

	public TextAreaSettingItem(String text, int w, int h) {
		this(text, UIEnv.getFont().deriveFont(15f), w, h);
	}

	public TextAreaSettingItem(String text, Font deriveFont, int w, int h) {
		super(text, deriveFont, w, h);
		JScrollPane sp = new JScrollPane(textarea);
		// The viewport, the scroll pane and the area are all made non-opaque so the row's
		// background shows through every layer.
		sp.getViewport().setOpaque(false);
		sp.setOpaque(false);
		sp.setBackground(new Color(0,0,0,0));
		getPanel().add(sp,BorderLayout.CENTER);
		textarea.setBorder(null);
		textarea.setOpaque(false);
		textarea.setBackground(new Color(0,0,0,0));
		label.setForeground(Color.GRAY);
	}

}
