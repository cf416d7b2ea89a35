/*
 * Shows one bandwidth value twice, stacked: bytes per second on top and bits per second below, in
 * 24-point labels. The constructor's string is the initial number for both lines. setBandwidth
 * takes bytes per second and multiplies by 8 for the bit line.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.zenrovel.cloud.network.klalb.KLALBUtils;

public class DoubleBandwidthLabel extends JPanel {
	private JLabel lblNewLabel_1;
	private JLabel lblNewLabel;

	/**
	 * Create the panel.
	 */
	public DoubleBandwidthLabel(String string) {
		setLayout(new GridLayout(2, 1, 0, 0));
		setPreferredSize(new Dimension(140,60));
		lblNewLabel_1 = new JLabel(string + "B/s");
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel_1.setFont(new Font("微软雅黑", Font.PLAIN, 24));
		add(lblNewLabel_1);
		
		lblNewLabel = new JLabel(string + "bps");
		lblNewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel.setFont(new Font("微软雅黑", Font.PLAIN, 24));
		add(lblNewLabel);

	}
	public void setLabelForeground(Color color) {
		lblNewLabel_1.setForeground(color);
		lblNewLabel.setForeground(color);
	}
	/**
	 * Example: 1250 passes 1250 to the byte formatter and 10000 to the bit formatter, and the unit
	 * suffixes are appended here.
	 */
	public void setBandwidth(long bandwidth) {
		lblNewLabel_1.setText(KLALBUtils.convertIUintDefalut(bandwidth) + "B/s");
		lblNewLabel.setText(KLALBUtils.convertUintDefalut(bandwidth*8) + "bps");
	}

}
