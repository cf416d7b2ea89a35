/*
 * Shows a modal dialog where the user types or browses to a path, and hands the resulting File to
 * the callback set with setAl when OK is pressed. The checkfile flag chooses between requiring an
 * existing path and creating the path first. setIsdir chooses between a directory and a file, both
 * for creation and for the chooser's selection mode. Cancel and a successful OK only hide the
 * dialog, so it can be shown again with the same settings.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class PathInput extends JDialog {
	private JTextField textField;
	private boolean checkfile = true;
	private boolean isdir = false;
	protected JFileChooser jfc;
	/**
	 * Must be set before OK is pressed; it is called without a null check.
	 */
	private Consumer<File> al;

	public Consumer<File> getAl() {
		return al;
	}

	public void setAl(Consumer<File> al) {
		this.al = al;
	}

	public PathInput(Window d) {
		super(d);
		setResizable(false);
		setModal(true);
		setSize(500, 110);
		setLocationRelativeTo(d);
		setIconImage(UIEnv.getIcon());
		{
			textField = new JTextField();
			textField.setPreferredSize(new Dimension(400, 80));
			textField.setFont(new Font("", Font.PLAIN, 12));
			getContentPane().add(textField, BorderLayout.CENTER);
			textField.setColumns(10);
		}
		{
			JPanel panel = new JPanel();
			getContentPane().add(panel, BorderLayout.SOUTH);
			{
				JButton btnok = new JButton(UIEnv.getRsb().getString(""));
				UIEnv.defbut(btnok);
				panel.add(btnok);
				btnok.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						File x = new File(textField.getText());
						if (!checkfile) {
							// With checking off, the path is created as directories or as an empty
							// file. A failed file creation is only printed, and the File is still
							// passed on.
							if (isdir)
								x.mkdirs();
							else
								try {
									x.createNewFile();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							al.accept(x);
							setVisible(false);
						} else {
							// With checking on, a missing path leaves the dialog open and shows an
							// error message instead of calling the callback.
							if (x.exists()) {
								al.accept(x);
								setVisible(false);
							} else {
								JOptionPane.showMessageDialog(PathInput.this,
										UIEnv.getRsb().getString("filenotexist"), UIEnv.getRsb().getString("error"),
										JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				});
			}
			{
				JButton btnNewButton_1 = new JButton(UIEnv.getRsb().getString("browse"));
				UIEnv.defbut(btnNewButton_1);
				panel.add(btnNewButton_1);

				btnNewButton_1.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (jfc.showOpenDialog(PathInput.this) == JFileChooser.APPROVE_OPTION) {
							textField.setText(jfc.getSelectedFile().toString());
						}
					}
				});
			}
			{
				JButton button = new JButton(UIEnv.getRsb().getString("cancel"));
				UIEnv.defbut(button);
				panel.add(button);

				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});

			}
		}
		// Created last, but the listeners read it only when clicked, so the browse button already
		// sees it.
		jfc = new JFileChooser();
		jfc.setMultiSelectionEnabled(false);

	}

	public JTextField getTextField() {
		return textField;
	}

	public JFileChooser getJfc() {
		return jfc;
	}

	public boolean isCheckfile() {
		return checkfile;
	}

	public void setCheckfile(boolean checkfile) {
		this.checkfile = checkfile;
	}

	public boolean isIsdir() {
		return isdir;
	}

	public void setIsdir(boolean isdir) {
		this.isdir = isdir;
		if (isdir) {
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else {
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
	}
}
