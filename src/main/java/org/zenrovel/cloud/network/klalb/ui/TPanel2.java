/*
 * Shows one remote link as a fixed 1000×41 row. The link name and virtual address sit in the
 * middle, outgoing and incoming traffic figures on the right, and a network icon with two small
 * status lights on the left. The constructor builds every component and wires a right-click popup
 * plus a left double-click, both of which can open the link's LineMonitorGUI window. The popup can
 * also copy text to the clipboard, reconnect, disconnect or remove the link. Nothing refreshes on
 * its own: each updateTraffic call re-reads the link's state and monitor and relabels the row, and
 * the arrow and network images are loaded once and shared by every row.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.klalb.KLALBRemoteLink;
import org.zenrovel.cloud.network.klalb.KLALBUtils;

public class TPanel2 extends JPanel {
	private JLabel tname;
	private JLabel targup ;

	private KLALBRemoteLink tunnel;
	private LineMonitorGUI mdg ;
	private JMenuItem mntmNewMenuItem2 ;
	private JMenuItem mntmNewMenuItem3 ;
	private static volatile Image imgup;
	private static volatile Image imgdown;
	private static volatile Image imgeth;
	private JLabel vaddr;
	private JPanel panel_1;
	private JLabel targdown;
	private JPanel panel_2;
	private JPopupMenu popupMenu;
	private JMenuItem mntmNewMenuItem;
	private JLabel lblNewLabel;
	private JLabel lblNewLabel_1;
	private JLabel lblNewLabel_2;
	/**
	 * Identity follows the wrapped link alone: two rows are equal, and hash alike, exactly when
	 * their tunnel objects are equal, so a hash set of rows holds at most one row per link.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(tunnel);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TPanel2 other = (TPanel2) obj;
		return Objects.equals(tunnel, other.tunnel);
	}
	public JLabel getTname() {
		return tname;
	}
	public JLabel getTarg() {
		return targup;
	}
	/**
	 * kc is used only by the remove action, which hands removal to the controller when the link
	 * has a socket address.
	 */
	public TPanel2(KLALBRemoteLink t,KLALBController kc) {
		tunnel=t;
		setBackground(Color.WHITE );
		setLayout(new BorderLayout(0, 0));
		tname = new JLabel();
		tname.setText(t.getName());
		tname.setFont(new Font("宋体", Font.BOLD, 14));
		
		targup = new JLabel();;
		
		// If the image cannot be read, the stack trace is printed and the label shows its text
		// without an icon; the row is still built.
		try {
			targup.setIcon(new ImageIcon(getImgUp()));
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		targup.setFont(new Font("宋体", Font.PLAIN, 13));
		targup.setHorizontalAlignment(SwingConstants.TRAILING);
		targup.setForeground(Color.BLACK);
		targup.setHorizontalTextPosition(SwingConstants.LEFT);
		setBorder(new LineBorder(Color.LIGHT_GRAY));
		// The preferred size is copied from the size just set, so a parent layout that honours
		// preferred sizes keeps the row at 1000×41.
		setSize(1000,41);
		setPreferredSize(getSize());
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout(0, 0));
		panel.add(tname);
		vaddr = new JLabel(UIEnv.getRsb().getString("unknown"));
		panel.add(vaddr, BorderLayout.SOUTH);
		vaddr.setForeground(Color.DARK_GRAY);
		
		panel_1 = new JPanel();
		panel_1.setOpaque(false);
		add(panel_1, BorderLayout.EAST);
		panel_1.setLayout(new BorderLayout(0, 0));
		panel_1.add(targup, BorderLayout.NORTH);
		
		targdown = new JLabel();
		try {
			 targdown.setIcon(new ImageIcon(getImgDown()));
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		 targdown.setHorizontalTextPosition(SwingConstants.LEFT);
		 targdown.setFont(new Font("宋体", Font.PLAIN, 13));
		 targdown.setHorizontalAlignment(SwingConstants.TRAILING);
		 targdown.setForeground(Color.BLACK);
		 panel_1.add(targdown, BorderLayout.SOUTH);
		
		panel_2 = new JPanel();
		panel_2.setOpaque(false);
		panel_2.setPreferredSize(new Dimension(50, 45));
		panel_2.setSize(panel_2.getPreferredSize());
		add(panel_2, BorderLayout.WEST);
		// With no layout manager, each child below appears only where its setBounds call places it
		// inside the 50×45 area.
		panel_2.setLayout(null);
		lblNewLabel = new JLabel();
		lblNewLabel.setBounds(0, 0, 50, 40);
		lblNewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel.setVerticalAlignment(SwingConstants.CENTER);
		panel_2.add(lblNewLabel);
		try {
			double scalex = 1.0;
			// With scalex at 1.0 the icon keeps the image's own size; another factor scales both
			// sides alike, so 0.5 would turn a 40×40 image into 20×20.
			lblNewLabel.setIcon(new ImageIcon(getImgEth().getScaledInstance((int) (getImgEth().getWidth(null) * scalex),
					(int) (getImgEth().getHeight(null) * scalex), Image.SCALE_FAST)));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		lblNewLabel_1 = new JLabel();
		lblNewLabel_1.setOpaque(true);
		lblNewLabel_1.setBackground(Color.LIGHT_GRAY);
		// Two 7×4 lights at x 8 and x 37: this left one turns green when updateTraffic sees state
		// 2, and the right one turns orange when traffic passes the threshold in updateText.
		lblNewLabel_1.setBounds(8, 7, 7, 4);
		panel_2.add(lblNewLabel_1);
		
		lblNewLabel_2 = new JLabel();
		lblNewLabel_2.setOpaque(true);
		lblNewLabel_2.setBackground(Color.LIGHT_GRAY);
		lblNewLabel_2.setBounds(37, 7, 7, 4);
		panel_2.add(lblNewLabel_2);
		popupMenu= new JPopupMenu();
         mntmNewMenuItem = new JMenuItem(UIEnv.getRsb().getString("viewlinemonitor"));
		popupMenu.add( mntmNewMenuItem);
		mntmNewMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// mdg is assigned near the end of the constructor, before any listener can run, so
				// this and the double-click handler always find the window.
				mdg.setVisible(true);
			}
		});
		JMenuItem mntmNewMenuItemz = new JMenuItem(UIEnv.getRsb().getString("copylineaddress"));
		popupMenu.add(mntmNewMenuItemz);
		mntmNewMenuItemz.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Copies the row's name label text, which the constructor fills from the link's
				// name.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(tname.getText()), null);
			}
		});
		JMenuItem mntmNewMenuItemx = new JMenuItem(UIEnv.getRsb().getString("copyvirtualaddress"));
		popupMenu.add(mntmNewMenuItemx);
		mntmNewMenuItemx.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(vaddr.getText()), null);
			}
		});
        mntmNewMenuItem3 = new JMenuItem(UIEnv.getRsb().getString("tryreconnect"));
		popupMenu.add(mntmNewMenuItem3);
		mntmNewMenuItem3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tunnel.reconnectImmediately();
			}
		});
		mntmNewMenuItem3.setForeground(Color.GREEN);
		mntmNewMenuItem2 = new JMenuItem(UIEnv.getRsb().getString("forcedisconnect"));
		popupMenu.add(mntmNewMenuItem2);
		mntmNewMenuItem2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tunnel.dislink();
			}
		});
		mntmNewMenuItem2.setForeground(Color.RED);
		
		JMenuItem mi = new JMenuItem(UIEnv.getRsb().getString("removeline"));
		popupMenu.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A link with a socket address is removed through the controller by that address;
				// one without it is only closed here.
				MultipurposeSocketAddress mtar = tunnel.getSocketAddress();
				if(mtar!=null) {
					kc.removeRemoteLines(mtar);
				}else {
					tunnel.close();
				}
			}
		});
		mi.setForeground(Color.RED);
		mdg = new LineMonitorGUI(t);
	addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
				   // The popup opens on release of the right button, at the pointer position
				   // relative to this row.
				   if (e.getButton() == MouseEvent.BUTTON3) {
					popupMenu.show(TPanel2.this, e.getX(), e.getY());
				    }
				
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				
				
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
			
				
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
			
				
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				switch (e.getButton()) {
				case MouseEvent.BUTTON1:
					// Only a left double-click opens the monitor window; single clicks and other
					// buttons do nothing.
					if (e.getClickCount() == 2) {
						mdg.setVisible(true);
					}
					break;
					default:
				}
				
			}
		});
	}
	/**
	 * Each getter loads its image on first call and caches it in a static field, so all rows reuse
	 * one image. The network image stays at its native size, while the arrows are scaled to 20×20.
	 */
	private static Image getImgEth() throws IOException {
		if(imgeth==null) {
			imgeth= ImageIO.read(TPanel2.class.getResourceAsStream("/assets/ethnet.png"));
		}
		return imgeth;
	}
	private static Image getImgUp() throws IOException {
		if(imgup==null) {
			imgup= ImageIO.read(TPanel2.class.getResourceAsStream("/assets/KLALBupload.png")).getScaledInstance(20,20, Image.SCALE_SMOOTH);
		}
		return imgup;
	}
	private static Image getImgDown() throws IOException {
		if(imgdown==null) {
			imgdown= ImageIO.read(TPanel2.class.getResourceAsStream("/assets/KLALBdownload.png")).getScaledInstance(20,20, Image.SCALE_SMOOTH);
		}
		return imgdown;
	}
	/**
	 * Builds each label as "speed/s packetsPPS delays", with outgoing figures on the top label and
	 * incoming on the bottom, using the KLALBUtils unit converters on the monitor's raw values.
	 */
	private void updateText() {
		targup.setText(new StringBuilder(String.valueOf(KLALBUtils.convertIBUint(tunnel.getMonitor().getOutSpeed())))
				.append("/s ").append(KLALBUtils.convertUintDefalut(tunnel.getMonitor().getOutPPS()))
				.append("PPS ").append(KLALBUtils.convertUintNanoDefalut(tunnel.getMonitor().getOutDelay()))
				.append("s").toString());
			targdown.setText(new StringBuilder(String.valueOf(KLALBUtils.convertIBUint(tunnel.getMonitor().getInSpeed())))
					.append("/s ").append(KLALBUtils.convertUintDefalut(tunnel.getMonitor().getInPPS()))
					.append("PPS ").append(KLALBUtils.convertUintNanoDefalut(tunnel.getMonitor().getInDelay()))
					.append("s").toString());
		// The right light turns orange when either direction exceeds 4096 (1024×4) raw units, e.g.
		// out 5000 and in 0 gives orange, and reverts to grey otherwise.
		if(tunnel.getMonitor().getOutSpeed()>1024*4||tunnel.getMonitor().getInSpeed()>1024*4) {
			lblNewLabel_2.setBackground(Color.ORANGE);	
		}else {
			lblNewLabel_2.setBackground(Color.LIGHT_GRAY);
		}
	
			
	}
	public KLALBRemoteLink getTunnel() {
		return tunnel;
	}
	public void updateTraffic() {
		// link state: 0 disconnected, 1 connecting, 2 connected
		switch (tunnel.getState()) {
		case 2:
			tname.setForeground(Color.GREEN);
			lblNewLabel_1.setBackground(Color.GREEN);
			break;
		case 1:
			tname.setForeground(Color.YELLOW);
			lblNewLabel_1.setBackground(Color.LIGHT_GRAY);
			break;
		case 0:
			tname.setForeground(Color.RED);
			lblNewLabel_1.setBackground(Color.LIGHT_GRAY);
			break;

		default:
			break;
		}
		// In state 0 the address and traffic text are not touched, so a disconnected row keeps its
		// last figures, showing only the red name and grey light.
		if(tunnel.getState()!=0) {
			IPv6AddressGroup unvar = tunnel.getRemoteVaddr();
			if(unvar==null) {
				vaddr.setText("unknown");
			}else {
				vaddr.setText(unvar.getAddress().toString());
			}
		updateText();
		} 
	}
	public LineMonitorGUI getMdg() {
		return mdg;
	}
}
