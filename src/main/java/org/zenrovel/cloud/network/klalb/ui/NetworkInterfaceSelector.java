/*
 * Opens a window that lists the machine's network interfaces that are currently up, and lets the
 * user pick several of them to add to a model the caller supplies. The constructor builds the list
 * and the Cancel and OK buttons, fills a private model from
 * NetworkInterface.getNetworkInterfaces(), and then shows itself, so creating the object is enough
 * to display it. OK appends the selected entries to the caller's model. Both buttons only hide the
 * window.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

import org.zenrovel.cloud.klalb.uitool.XDefaultListModel;
import org.zenrovel.ui.XFrame;

public class NetworkInterfaceSelector extends XFrame{

	public NetworkInterfaceSelector(XDefaultListModel<NetworkInterface> model) {
		// A null relate centres the window on the screen through setLocationRelativeTo.
		this(model,null);
	}
	private JList list;
	public NetworkInterfaceSelector(XDefaultListModel<NetworkInterface> model,Component relate) {
		setIconImage(UIEnv.getIcon());
		
		setTitleColor(UIEnv.getDefaultTitleColor());
		getContentPane().setBackground(UIEnv.getDefaultBackgroundColor());
		
		setTitle(UIEnv.getRsb().getString("selectinterface"));
		
		JScrollPane scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		
		// The candidates live in their own model, apart from the caller's, so browsing and
		// selecting change nothing until OK is pressed.
		XDefaultListModel<NetworkInterface> nif=new XDefaultListModel<NetworkInterface>(); 
		
		list = new JList(nif);
		scrollPane.setViewportView(list);
		
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.SOUTH);
		
		JButton cancel = new JButton(UIEnv.getRsb().getString("cancel"));
		cancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				NetworkInterfaceSelector.this.setVisible(false);
			}
		});
		panel.add(cancel);
		
		JButton ok = new JButton(UIEnv.getRsb().getString("ok"));
		ok.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selection is read in list order and appended to the caller's model as one
				// batch.
				model.addAll(list.getSelectedValuesList());
				NetworkInterfaceSelector.this.setVisible(false);
			}
		});
		panel.add(ok);
		getTitlelabel().setFont(UIEnv.getFont().deriveFont(17f));
		getTitlepanel().setBorder(new LineBorder(Color.LIGHT_GRAY));
		getTitlelabel().setForeground(Color.WHITE);
		setSize(640,360);
		setLocationRelativeTo(relate);
		try {
			Enumeration<NetworkInterface> eu = NetworkInterface.getNetworkInterfaces();
			while(eu.hasMoreElements()) {
				NetworkInterface networkInterface = eu.nextElement();
				// isUp can itself throw SocketException, and the catch below then ends the loop,
				// so the list keeps only the interfaces added before the failure.
				if(networkInterface.isUp()) {
					nif.addElement(networkInterface);
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		setVisible(true);
	}

}
