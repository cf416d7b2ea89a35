/*
 * Shows a dialog describing a caught Throwable: a heading text, the exception's class name, its
 * full stack trace in a scrolling area, and a footer line drawn from a fixed array. The
 * constructor builds the widgets once, and report fills them and makes the dialog visible, so one
 * instance can be reused for several reports.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class CrashReport extends JDialog {
	private JLabel name;
	private TextField type;
	private JTextArea stack;

	public CrashReport(Window parent, boolean modal) {
		super(parent);
		setModal(modal);
		setTitle("");
		setIconImage(UIEnv.getIcon());
		setSize(500,400);
		// A null argument centres the dialog on the screen rather than on the parent.
		setLocationRelativeTo(null);
		stack = new JTextArea();
		stack.setEditable(false);
		getContentPane().add(new JScrollPane(stack),BorderLayout.CENTER);
		Panel panel = new Panel();
		panel.setPreferredSize(new Dimension(500, 100));
		getContentPane().add(panel, BorderLayout.NORTH);
		// With no layout manager, each child below needs the explicit bounds it is given.
		panel.setLayout(null);
		JLabel lblNewLabel = new JLabel("");
		lblNewLabel.setIcon(new ImageIcon(CrashReport.class.getResource("/assets/error.jpg")));
		lblNewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel.setBounds(10, 10, 80, 80);
		panel.add(lblNewLabel);

		name = new JLabel("");
		name.setFont(new Font("", Font.PLAIN, 30));
		name.setForeground(Color.RED);
		name.setBounds(96, 10, 378, 33);
		panel.add(name);

		type = new TextField();
		type.setEditable(false);
		type.setBounds(96, 67, 378, 23);
		panel.add(type);
		
		fny = new JLabel("");
		fny.setFont(new Font("MS Song", Font.PLAIN, 10));
		getContentPane().add(fny,BorderLayout.SOUTH);
	}
	String[] messages = new String[] {
			"",
			"",
			"",
			"",
			"",
	};
	private JLabel fny;

	public void report(Throwable e, String t) {
		e.printStackTrace();
		name.setText(t);
		type.setText(e.getClass().getName());
		StringWriter sw = new StringWriter();
		// The trace is written into a string buffer so it can be shown in the text area; closing
		// the writer flushes it first.
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.close();
		stack.setText(sw.toString());
		// Picks one element uniformly at random; the array must not be empty or nextInt throws.
		fny.setText(messages[new Random().nextInt(messages.length)]);
		// When the dialog is modal, this call blocks until the dialog is closed.
		setVisible(true);
	}
}
