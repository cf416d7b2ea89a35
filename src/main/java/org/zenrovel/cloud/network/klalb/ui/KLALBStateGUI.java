/*
 * Shows a fixed-size window with one TPanel per KLALBRemoteLink held by a controller, refreshed
 * every half second. The constructor loads an icon, builds a scroll pane and, where supported, a
 * tray icon with open and exit items. It then starts a timer. Each tick locks the controller's
 * line collection on the Swing event thread, adds panels for new links, updates panels whose link
 * remains and removes the rest. close() hides the window, cancels the task and detaches the tray
 * icon.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.klalb.KLALBRemoteLink;
import org.zenrovel.ui.XFrame;
import org.zenrovel.ui.YScrollPane;

public class KLALBStateGUI extends XFrame {

	private BufferedImage iconImage;
	private TimerTask task;
	private SystemTray tray;
	private TrayIcon trayIcon;

	public KLALBStateGUI(KLALBController controller) throws IOException {
		this(controller, "KLALB network accelerator V3.3");
	}

	@SuppressWarnings("unused")
	public KLALBStateGUI(KLALBController controller, String title) throws IOException {

		setResizable(false);
		// An IOException is only printed, leaving iconImage null so the window keeps its default
		// icon.
		try {
			iconImage = ImageIO.read(KLALBStateGUI.class.getResourceAsStream("/assets/KNEL.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (iconImage != null) {
			this.setIconImage(iconImage);
		}
		setTitleColor(new Color(255, 255, 255, 250));
		this.getTitlepanel().setBorder(new LineBorder(Color.LIGHT_GRAY));
		YScrollPane scrollPane = new YScrollPane(660);
		scrollPane.setOpaque(false);
		this.getContentPane().add(scrollPane);

		JPanel view = scrollPane.getView();
		// Only moves of the view, as happen when scrolling, repaint the whole frame; the other
		// events are ignored.
		view.addComponentListener(new ComponentListener() {

			public void componentShown(ComponentEvent e) {
			}

			public void componentResized(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
				KLALBStateGUI.this.repaint();
			}

			public void componentHidden(ComponentEvent e) {
			}
		});

		this.setTitle(title);
		setSize(680, 430);
		setLocationRelativeTo(null);
		// The tray fields stay null when the tray is unsupported, which close() checks before
		// removing the icon.
		if (SystemTray.isSupported()) {
			tray = SystemTray.getSystemTray();
			trayIcon = new TrayIcon(iconImage);
			trayIcon.setImageAutoSize(true);
			PopupMenu popupMenu = new PopupMenu();
			MenuItem open = new MenuItem("open");
			open.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(true);
				}
			});
			popupMenu.add(open);
			MenuItem exit = new MenuItem("exit");
			exit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Exit only hides the window and detaches the tray icon; it does not end the
					// process.
					close();
				}
			});
			popupMenu.add(exit);

			trayIcon.setPopupMenu(popupMenu);
			try {
				tray.add(trayIcon);
			} catch (AWTException e1) {
				e1.printStackTrace();
			}
			// Activating the tray icon itself reopens the window, like the open item.
			trayIcon.addActionListener(e -> {
				this.setVisible(true);
			});
		}
		repaint();
		// A daemon thread, so this timer alone does not keep the JVM running.
		Timer timer = new Timer("状态刷新线程", true);
		task = new TimerTask() {

			@Override
			public void run() {
				// The timer thread only queues the work; panels are added and removed on the Swing
				// event thread.
				SwingUtilities.invokeLater(() -> {
				// Other code that changes the lines must lock the same collection object for this
				// scan to see a consistent set.
				synchronized (controller.getLines()) {

					for (Iterator<?> iterator = controller.getLines().iterator(); iterator.hasNext();) {
						// Elements that are not a KLALBRemoteLink are skipped.
						if (!(iterator.next() instanceof KLALBRemoteLink tr)) continue;
						boolean exsit = false;
						Component[] components = scrollPane.getView().getComponents();
						// A link counts as shown when some TPanel's getTunnel() equals it;
						// otherwise a new panel is appended.
						for (int i = 0; i < components.length; i++) {
							Component panel = components[i];
							if (panel instanceof TPanel)
								if (((TPanel) panel).getTunnel().equals(tr)) {
									exsit = true;
									break;
								}
						}
						if (exsit == false) {
							final TPanel tp = new TPanel(tr);
							scrollPane.getView().add(tp);
							continue;
						}
					}

					// The second pass works on a fresh component array, so removing panels from
					// the view does not disturb the loop.
					Component[] components = scrollPane.getView().getComponents();
					for (int i = 0; i < components.length; i++) {
						Component panel = components[i];
						if (panel instanceof TPanel) {
							if (controller.getLines().contains(((TPanel) panel).getTunnel())) {
								((TPanel) panel).updateTraffic();
							} else {
								scrollPane.getView().remove(panel);
							}
						}
					}

				}

				KLALBStateGUI.this.repaint();
				});
			}

		};
		// The first refresh runs after 500 ms, then every 500 ms until close() cancels it.
		timer.schedule(task, 500, 500);
	}

	public void close() {
		this.setVisible(false);
		if (task != null)
			task.cancel();
		// the tray is only set up where the system supports it
		if (tray != null)
			tray.remove(trayIcon);
	}

	/**
	 * Opens the window for a new controller with no further setup.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		KLALBStateGUI kcg = new KLALBStateGUI(new KLALBController());
		kcg.setVisible(true);
	}

}
