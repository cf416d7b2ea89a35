/*
 * Shows details for one node, identified by IPv6 address, in a tabbed panel: an overview tab that
 * stays empty here and a table of the node's open lines. The constructor builds the widgets, then
 * asks a routing protocol API client for the node's open lines on port 1001; the callback replaces
 * the list model's content with the result. Selected lines can be handed to the controller as
 * remote lines or copied as text. The stored image serves as the panel's icon.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.zenrovel.cloud.klalb.uitool.XDefaultListModel;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.srv6.KLALBRoutingProtocolAPIClient;

public class NodeInformationPanel extends JPanel {
	private IPv6Address address;
	private KLALBRoutingProtocolAPIClient client;
	private KLALBController controller;
	private Image image;
	/**
	 * Shared by the JList and the request callback; it stays empty until a result arrives.
	 */
	private XDefaultListModel<MultipurposeSocketAddress> listModel = new XDefaultListModel<MultipurposeSocketAddress>();

	public KLALBController getController() {
		return controller;
	}

	public IPv6Address getAddress() {
		return address;
	}

	public Image getImage() {
		return image;
	}

	public NodeInformationPanel(KLALBController controller, IPv6Address address, Image image) {
		this.controller = controller;
		this.address = address;
		this.image = image;

		setLayout(new BorderLayout(0, 0));

		// Created before the tabs but placed only inside the open-line tab.
		JScrollPane scrollPane = new JScrollPane();

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		add(tabbedPane, BorderLayout.CENTER);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(0, 0));
		tabbedPane.addTab(UIEnv.getRsb().getString("overview"), null, panel, null);
		
		JPanel panel_1 = new JPanel();
		panel_1.setLayout(new BorderLayout(0, 0));
		panel_1.add(scrollPane);

		JList<MultipurposeSocketAddress> list = new JList<MultipurposeSocketAddress>(listModel);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		scrollPane.setViewportView(list);
		
		tabbedPane.addTab(UIEnv.getRsb().getString("openlinetable"), null, panel_1, null);
		
		JButton btnNewButton = new JButton(UIEnv.getRsb().getString("addline"));
		btnNewButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hands over every selected entry, in list order.
				List<MultipurposeSocketAddress> select = list.getSelectedValuesList();
				
				controller.addRemoteLines(select);
			}
		});
		// The button and the copy item both start disabled. The selection listener enables them
		// while at least one entry is selected and disables them again when the selection is
		// empty.
		btnNewButton.setEnabled(false);
		
		JPopupMenu jpop = new JPopupMenu();
		JMenuItem copy = new JMenuItem(UIEnv.getRsb().getString("copy"));
		copy.setEnabled(false);
		
		list.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				List<MultipurposeSocketAddress> select = list.getSelectedValuesList();
				btnNewButton.setEnabled(!select.isEmpty());
				copy.setEnabled(!select.isEmpty());
			}
		});
		copy.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Writes one entry per line, each followed by a newline; for example, entries a
				// and b give "a\nb\n".
				StringBuilder sb=new StringBuilder();
				List<MultipurposeSocketAddress> select = list.getSelectedValuesList();
				for (MultipurposeSocketAddress multipurposeSocketAddress : select) {
					sb.append(multipurposeSocketAddress);
					sb.append('\n');
				}
				
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sb.toString()), null);
			}
		});
		jpop.add(copy);
		
		list.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
				// The menu opens on a right-button release, and also on a popup trigger during
				// press or click, because platforms differ in which event is the trigger.
				if (e.getButton() == MouseEvent.BUTTON3) {
					jpop.show(list, e.getX(), e.getY());
				}
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					jpop.show(list, e.getX(), e.getY());
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.isPopupTrigger()) {
					jpop.show(list, e.getX(), e.getY());
				}

			}
		});
		
		panel_1.add(btnNewButton, BorderLayout.SOUTH);

		client = new KLALBRoutingProtocolAPIClient(controller.getIpv6Router().getKlalbRouteProtol());

		try {
			// The request goes to the node's address on port 1001. Each callback clears the model
			// before adding, so repeated results replace rather than accumulate.
			client.requestOpenLines(new InetSocketAddress(address.toInet6Address(), 1001), result -> {
				listModel.clear();
				for (MultipurposeSocketAddress multipurposeSocketAddress : result) {
					listModel.addElement(multipurposeSocketAddress);
				}
			});
		} catch (IOException e) {
			// If the request throws IOException, the stack trace is printed, the list stays empty,
			// and the panel is still built.
			e.printStackTrace();
		}
	}

	public Icon getIcon() {
		// Wraps the stored image in a new icon on every call.
		return new ImageIcon(image);
	}

}
