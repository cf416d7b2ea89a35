/*
 * Builds a Swing monitoring window for a KLALBController. It has four tabs: dial gauges with
 * address and device count, a list of remote lines, a pannable and zoomable network graph, and
 * settings. The constructor assembles every tab and then calls createRefreshTask. That method puts
 * periodic tasks on three daemon timers; the tasks pull figures from the controller and push them
 * into the datasets, text fields and line panels held as fields. The view therefore only changes
 * through those timer tasks and the button and tray handlers wired in the constructor.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.general.DefaultValueDataset;
import org.zenrovel.cloud.klalb.uitool.SettingItem;
import org.zenrovel.cloud.klalb.uitool.TextSettingItem;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.klalb.KLALBRemoteLink;
import org.zenrovel.cloud.network.klalb.KLALBUtils;
import org.zenrovel.ui.XFrame;
import org.zenrovel.ui.YScrollPane;

public class KLALBStateGUI2 extends XFrame {
	/**
	 * Five periodic tasks; createRefreshTask cancels any earlier instance of each before replacing
	 * it, so calling it again swaps tasks rather than doubling them.
	 */
	private TimerTask tsk, tsk2, tsk3, tsk4, tsk5;
	/**
	 * Set only when SystemTray.isSupported() returns true; close() removes the icon again.
	 */
	private SystemTray st;
	private TrayIcon ti;
	/**
	 * t carries the line-list and graph tasks, t2 the dashboard task and t3 both per-line monitor
	 * tasks; each is created as a daemon so it does not keep the JVM alive.
	 */
	private Timer t, t2, t3;
	private JCheckBoxMenuItem showoffline;
	/**
	 * Every dial owns two datasets. Index 1 holds the link-monitor load and is drawn by the solid
	 * pointer; index 0 holds the data-monitor load and is drawn by the hollow pointer. Both values
	 * are smoothed percentages capped at 101.
	 */
	private DefaultValueDataset upSpeed;
	private DialTextAnnotation upSpeedText;
	private DialTextAnnotation downSpeedText;
	private DefaultValueDataset downSpeed;
	private DefaultValueDataset upPPS;
	private DialTextAnnotation upPPSText;
	private DialTextAnnotation downPPSText;
	private DefaultValueDataset downPPS;
	private DefaultValueDataset upDataSpeed;
	private DefaultValueDataset downDataSpeed;
	private DefaultValueDataset upDataPPS;
	private DefaultValueDataset downDataPPS;
	/**
	 * ysp lists one TPanel2 per remote line, and yspc holds the setting rows.
	 */
	private YScrollPane ysp;
	private YScrollPane yspc;
	private JTextField devicesOnline;
	private JTextField textField;
	/**
	 * addressField sits on the overview and addressField2 in settings; tsk2 writes the same self
	 * address into both.
	 */
	private JTextField addressField;
	private JTextField addressField2;
	private JTextField asnField;
	private NetworkGraphPanel graph;
	private JTextField textFieldLocate;

	/**
	 * Delegates to the two-argument constructor with the default window title.
	 */
	public KLALBStateGUI2(KLALBController kc) {
		this(kc, "KLALB SRv6 network accelerator V3.3");
	}

	/**
	 * Builds the whole window in one pass and starts the refresh tasks part way through, before
	 * the line controls, graph and settings are added.
	 */
	public KLALBStateGUI2(KLALBController kc, String title) {
		setIconImage(UIEnv.getIcon());
		setTitleColor(UIEnv.getDefaultTitleColor());
		getContentPane().setBackground(UIEnv.getDefaultBackgroundColor());
		getTitlelabel().setFont(UIEnv.getFont().deriveFont(17f));
		getTitlepanel().setBorder(new LineBorder(Color.LIGHT_GRAY));
		getTitlelabel().setForeground(Color.WHITE);
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		JPanel overview = new JPanel();
		overview.setOpaque(false);
		tabbedPane.addTab("Overview", null, overview, null);
		overview.setLayout(new BorderLayout(0, 0));

		JPanel dashboard = new JPanel();
		dashboard.setOpaque(false);
		dashboard.setBorder(new LineBorder(new Color(0, 0, 0)));
		JPanel dashs = new JPanel();
		dashs.setOpaque(false);
		overview.add(dashboard, BorderLayout.CENTER);
		dashboard.setLayout(new BorderLayout(0, 0));
		dashboard.add(dashs);

		upSpeed = new DefaultValueDataset(Double.valueOf(0.0));
		upDataSpeed = new DefaultValueDataset(Double.valueOf(0.0));
		DialPlot dpup = new DialPlot();
		// Dataset 1 is the link load and dataset 0 the data load; the pointers below pick them by
		// these indices.
		dpup.setDataset(1, upSpeed);
		dpup.setDataset(0, upDataSpeed);
		StandardDialFrame sdfs = new StandardDialFrame();
		sdfs.setVisible(false);
		dpup.setDialFrame(sdfs);
		// Scale 0 to 100 starting at -120 degrees and sweeping -300 degrees (clockwise), with a
		// major tick every 10 and 5 minor ticks between them; labels are hidden because the text
		// annotation shows the real rate.
		StandardDialScale sds = new StandardDialScale(0, 100, -120, -300, 10,
				5);
		sds.setTickRadius(0.8);
		sds.setTickLabelsVisible(false);
		dpup.addScale(0, sds);
		// Three thin bands, 0–70 green, 70–90 yellow and 90–100 red, drawn at radius 0.82–0.83,
		// just outside the tick radius of 0.8.
		StandardDialRange sdrr = new StandardDialRange(0, 70, Color.GREEN);
		sdrr.setInnerRadius(0.82);
		sdrr.setOuterRadius(0.83);
		dpup.addLayer(sdrr);
		sdrr = new StandardDialRange(70, 90, Color.YELLOW);
		sdrr.setInnerRadius(0.82);
		sdrr.setOuterRadius(0.83);
		dpup.addLayer(sdrr);
		sdrr = new StandardDialRange(90, 100, Color.RED);
		sdrr.setInnerRadius(0.82);
		sdrr.setOuterRadius(0.83);
		dpup.addLayer(sdrr);
		// This pointer has a fill with alpha 0, so it shows only a dark-red outline for the data
		// load; it is added before the solid red link-load pointer so the solid one is painted on
		// top.
		DialPointer.Pointer dpd = new DialPointer.Pointer();
		dpd.setRadius(0.7);
		dpd.setFillPaint(new Color(127, 0, 0, 0));
		dpd.setOutlinePaint(new Color(127, 0, 0));
		dpd.setDatasetIndex(0);
		dpup.addLayer(dpd);
		DialPointer.Pointer dp = new DialPointer.Pointer();
		dp.setRadius(0.7);
		dp.setFillPaint(Color.RED);
		dp.setOutlinePaint(Color.RED);
		dp.setDatasetIndex(1);
		dpup.addLayer(dp);
		// Starts as "0%"; tsk2 replaces it with the absolute rate, for example a bytesUnit value
		// followed by "/s".
		upSpeedText = new DialTextAnnotation("0%");
		upSpeedText.setFont(UIEnv.getFont().deriveFont(16f));
		dpup.addLayer(upSpeedText);
		JFreeChart jfup = new JFreeChart(dpup);
		jfup.setBorderPaint(Color.WHITE);
		jfup.setTitle("Upload speed");
		jfup.getTitle().setFont(UIEnv.getFont().deriveFont(20f));
		jfup.getTitle().setPosition(RectangleEdge.BOTTOM);
		// Shows the full dial area (x, y, width, height = 0, 0, 1, 1) rather than a cropped part.
		dpup.setView(0, 0, 1, 1);
		ChartPanel cpup = new ChartPanel(jfup);
		// Each dial asks for 150×165 px; dashs keeps JPanel's default FlowLayout, so the four
		// dials sit in a row and wrap when the window narrows.
		cpup.setPreferredSize(new Dimension(150, 165));
		cpup.setSize(cpup.getPreferredSize());
		cpup.setBackground(Color.WHITE);
		cpup.setBorder(new LineBorder(Color.LIGHT_GRAY));
		dashs.add(cpup);

		// Download dial, built the same way as the upload dial but with green pointers.
		downSpeed = new DefaultValueDataset(Double.valueOf(0.0));
		downDataSpeed = new DefaultValueDataset(Double.valueOf(0.0));
		DialPlot dpup1 = new DialPlot();
		dpup1.setDataset(1, downSpeed);
		dpup1.setDataset(0, downDataSpeed);
		StandardDialFrame sdfs1 = new StandardDialFrame();
		sdfs1.setVisible(false);
		dpup1.setDialFrame(sdfs1);
		StandardDialScale sds1 = new StandardDialScale(0, 100, -120, -300, 10,
				5);
		sds1.setTickRadius(0.8);
		sds1.setTickLabelsVisible(false);
		dpup1.addScale(0, sds1);
		StandardDialRange sdrr1 = new StandardDialRange(0, 70, Color.GREEN);
		sdrr1.setInnerRadius(0.82);
		sdrr1.setOuterRadius(0.83);
		dpup1.addLayer(sdrr1);
		sdrr1 = new StandardDialRange(70, 90, Color.YELLOW);
		sdrr1.setInnerRadius(0.82);
		sdrr1.setOuterRadius(0.83);
		dpup1.addLayer(sdrr1);
		sdrr1 = new StandardDialRange(90, 100, Color.RED);
		sdrr1.setInnerRadius(0.82);
		sdrr1.setOuterRadius(0.83);
		dpup1.addLayer(sdrr1);
		DialPointer.Pointer dp11 = new DialPointer.Pointer();
		dp11.setRadius(0.7);
		dp11.setFillPaint(new Color(0, 127, 0, 0));
		dp11.setOutlinePaint(new Color(0, 127, 0));
		dp11.setDatasetIndex(0);
		dpup1.addLayer(dp11);
		DialPointer.Pointer dp1 = new DialPointer.Pointer();
		dp1.setRadius(0.7);
		dp1.setFillPaint(Color.GREEN);
		dp1.setOutlinePaint(Color.GREEN);
		dp1.setDatasetIndex(1);
		dpup1.addLayer(dp1);
		downSpeedText = new DialTextAnnotation("0%");
		downSpeedText.setFont(UIEnv.getFont().deriveFont(16f));
		dpup1.addLayer(downSpeedText);
		JFreeChart jfup1 = new JFreeChart(dpup1);
		jfup1.setBorderPaint(Color.WHITE);
		jfup1.setTitle("Download speed");
		jfup1.getTitle().setFont(UIEnv.getFont().deriveFont(20f));
		jfup1.getTitle().setPosition(RectangleEdge.BOTTOM);
		dpup1.setView(0, 0, 1, 1);
		ChartPanel cpup1 = new ChartPanel(jfup1);
		cpup1.setPreferredSize(new Dimension(150, 165));
		cpup1.setSize(cpup1.getPreferredSize());
		cpup1.setBackground(Color.WHITE);
		cpup1.setBorder(new LineBorder(Color.LIGHT_GRAY));
		dashs.add(cpup1);

		// Packet-rate dial; its label is filled through defaultUnit with a "PPS" suffix instead of
		// a byte unit.
		upPPS = new DefaultValueDataset(Double.valueOf(0.0));
		upDataPPS = new DefaultValueDataset(Double.valueOf(0.0));
		DialPlot dpup2 = new DialPlot();
		dpup2.setDataset(1, upPPS);
		dpup2.setDataset(0, upDataPPS);
		StandardDialFrame sdfs2 = new StandardDialFrame();
		sdfs2.setVisible(false);
		dpup2.setDialFrame(sdfs2);
		StandardDialScale sds2 = new StandardDialScale(0, 100, -120, -300, 10,
				5);
		sds2.setTickRadius(0.8);
		sds2.setTickLabelsVisible(false);
		dpup2.addScale(0, sds2);
		StandardDialRange sdrr2 = new StandardDialRange(0, 70, Color.GREEN);
		sdrr2.setInnerRadius(0.82);
		sdrr2.setOuterRadius(0.83);
		dpup2.addLayer(sdrr2);
		sdrr2 = new StandardDialRange(70, 90, Color.YELLOW);
		sdrr2.setInnerRadius(0.82);
		sdrr2.setOuterRadius(0.83);
		dpup2.addLayer(sdrr2);
		sdrr2 = new StandardDialRange(90, 100, Color.RED);
		sdrr2.setInnerRadius(0.82);
		sdrr2.setOuterRadius(0.83);
		dpup2.addLayer(sdrr2);
		DialPointer.Pointer dp12 = new DialPointer.Pointer();
		dp12.setRadius(0.7);
		dp12.setFillPaint(new Color(127, 0, 0, 0));
		dp12.setOutlinePaint(new Color(127, 0, 0));
		dp12.setDatasetIndex(0);
		dpup2.addLayer(dp12);
		DialPointer.Pointer dp2 = new DialPointer.Pointer();
		dp2.setRadius(0.7);
		dp2.setFillPaint(Color.RED);
		dp2.setOutlinePaint(Color.RED);
		dp2.setDatasetIndex(1);
		dpup2.addLayer(dp2);
		upPPSText = new DialTextAnnotation("0PPS");
		upPPSText.setFont(UIEnv.getFont().deriveFont(16f));
		dpup2.addLayer(upPPSText);
		JFreeChart jfup2 = new JFreeChart(dpup2);
		jfup2.setBorderPaint(Color.WHITE);
		jfup2.setTitle("Upload PPS");
		jfup2.getTitle().setFont(UIEnv.getFont().deriveFont(20f));
		jfup2.getTitle().setPosition(RectangleEdge.BOTTOM);
		dpup2.setView(0, 0, 1, 1);
		ChartPanel cpup2 = new ChartPanel(jfup2);
		cpup2.setPreferredSize(new Dimension(150, 165));
		cpup2.setSize(cpup2.getPreferredSize());
		cpup2.setBackground(Color.WHITE);
		cpup2.setBorder(new LineBorder(Color.LIGHT_GRAY));
		dashs.add(cpup2);

		// Download packet-rate dial, mirroring the upload one with green pointers.
		downPPS = new DefaultValueDataset(Double.valueOf(0.0));
		downDataPPS = new DefaultValueDataset(Double.valueOf(0.0));
		DialPlot dpup11 = new DialPlot();
		dpup11.setDataset(1, downPPS);
		dpup11.setDataset(0, downDataPPS);
		StandardDialFrame sdfs11 = new StandardDialFrame();
		sdfs11.setVisible(false);
		dpup11.setDialFrame(sdfs11);
		StandardDialScale sds11 = new StandardDialScale(0, 100, -120, -300, 10,
				5);
		sds11.setTickRadius(0.8);
		sds11.setTickLabelsVisible(false);
		dpup11.addScale(0, sds11);
		StandardDialRange sdrr11 = new StandardDialRange(0, 70, Color.GREEN);
		sdrr11.setInnerRadius(0.82);
		sdrr11.setOuterRadius(0.83);
		dpup11.addLayer(sdrr11);
		sdrr11 = new StandardDialRange(70, 90, Color.YELLOW);
		sdrr11.setInnerRadius(0.82);
		sdrr11.setOuterRadius(0.83);
		dpup11.addLayer(sdrr11);
		sdrr11 = new StandardDialRange(90, 100, Color.RED);
		sdrr11.setInnerRadius(0.82);
		sdrr11.setOuterRadius(0.83);
		dpup11.addLayer(sdrr11);
		DialPointer.Pointer dp111 = new DialPointer.Pointer();
		dp111.setRadius(0.7);
		dp111.setFillPaint(new Color(0, 127, 0, 0));
		dp111.setOutlinePaint(new Color(0, 127, 0));
		dp111.setDatasetIndex(0);
		dpup11.addLayer(dp111);
		DialPointer.Pointer dp112 = new DialPointer.Pointer();
		dp112.setRadius(0.7);
		dp112.setFillPaint(Color.GREEN);
		dp112.setOutlinePaint(Color.GREEN);
		dp112.setDatasetIndex(1);
		dpup11.addLayer(dp112);
		downPPSText = new DialTextAnnotation("0PPS");
		downPPSText.setFont(UIEnv.getFont().deriveFont(16f));
		dpup11.addLayer(downPPSText);
		JFreeChart jfup11 = new JFreeChart(dpup11);
		jfup11.setBorderPaint(Color.WHITE);
		jfup11.setTitle("Download PPS");
		jfup11.getTitle().setFont(UIEnv.getFont().deriveFont(20f));
		jfup11.getTitle().setPosition(RectangleEdge.BOTTOM);
		dpup11.setView(0, 0, 1, 1);
		ChartPanel cpup11 = new ChartPanel(jfup11);
		cpup11.setPreferredSize(new Dimension(150, 165));
		cpup11.setSize(cpup11.getPreferredSize());
		cpup11.setBackground(Color.WHITE);
		cpup11.setBorder(new LineBorder(Color.LIGHT_GRAY));
		dashs.add(cpup11);

		JLabel ashboard = new JLabel("Dashboard");
		ashboard.setFont(UIEnv.getFont().deriveFont(20f));
		ashboard.setHorizontalAlignment(SwingConstants.CENTER);
		dashboard.add(ashboard, BorderLayout.NORTH);

		// panelp is a one-column grid, so the address block and the device-count block stack at
		// the bottom of the overview with equal heights.
		JPanel panelp = new JPanel();
		panelp.setOpaque(false);
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setBorder(new LineBorder(Color.GRAY));
		overview.add(panelp, BorderLayout.SOUTH);
		panelp.setLayout(new GridLayout(0, 1, 0, 0));

		JPanel panel_2x = new JPanel();
		panel_2x.setOpaque(false);

		JPanel panel_2 = new JPanel();
		panel_2.setOpaque(false);
		panelp.add(panel_2x);
		panel_2x.setLayout(new GridLayout(2, 1, 0, 0));

		JLabel lblNewLabel = new JLabel("IPv6 addresss");
		lblNewLabel.setFont(UIEnv.getFont().deriveFont(20f));
		lblNewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel_2x.add(lblNewLabel);
		panel_2x.add(panel_2);
		panel_2.setLayout(new BorderLayout(0, 0));

		addressField = new JTextField();
		addressField.setHorizontalAlignment(SwingConstants.CENTER);
		addressField.setOpaque(false);
		panel_2.add(addressField);
		addressField.setColumns(10);
		addressField.setFont(UIEnv.getFont().deriveFont(20f));

		JButton btnNewButton_1 = new JButton("Copy");
		// Copies whatever the address field currently shows to the system clipboard, passing no
		// clipboard owner.
		btnNewButton_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Toolkit.getDefaultToolkit().getSystemClipboard()
						.setContents(
								new StringSelection(addressField.getText()),
								null);
			}
		});
		panel_2.add(btnNewButton_1, BorderLayout.EAST);
		panelp.add(panel);
		// A 2×2 grid that receives only the label and the device-count field.
		panel.setLayout(new GridLayout(2, 2, 0, 0));

		JLabel jlb = new JLabel("Devices Online");
		jlb.setHorizontalAlignment(SwingConstants.CENTER);
		jlb.setFont(UIEnv.getFont().deriveFont(20f));
		panel.add(jlb);

		devicesOnline = new JTextField();
		devicesOnline.setOpaque(false);
		devicesOnline.setHorizontalAlignment(SwingConstants.CENTER);
		devicesOnline.setFont(UIEnv.getFont().deriveFont(20f));
		devicesOnline.setEditable(false);
		panel.add(devicesOnline);
		devicesOnline.setColumns(10);

		JPanel linesPanel = new JPanel();
		linesPanel.setOpaque(false);
		// Added without a title, so setTitleAt(1) names it; this relies on the lines panel being
		// the second tab.
		tabbedPane.add(linesPanel);
		tabbedPane.setTitleAt(1, "Remote lines");
		linesPanel.setLayout(new BorderLayout());

		ysp = new YScrollPane(730);
		ysp.setOpaque(false);
		JPanel wv = ysp.getView();
		linesPanel.add(ysp, BorderLayout.CENTER);

		JMenuBar menuBar = new JMenuBar();
		getContentPane().add(menuBar, BorderLayout.NORTH);

		JMenu mnNewMenu = new JMenu("Monitor");
		menuBar.add(mnNewMenu);

		// Read by the line-list task on every run, so toggling it shows or hides offline panels
		// within about 500 ms.
		showoffline = new JCheckBoxMenuItem("Show offline remotelines");
		mnNewMenu.add(showoffline);

		// Repaints the whole frame whenever the scrolled view moves; the other three events are
		// ignored.
		wv.addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				repaint();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});
		setTitle(title);
		setSize(770, 490);
		setLocationRelativeTo(null);
		// Without tray support st and ti stay null and no tray menu exists; with it, "open" or the
		// icon's own action event shows the window and "exit" calls close().
		if (SystemTray.isSupported()) {
			st = SystemTray.getSystemTray();
			ti = new TrayIcon(UIEnv.getIcon());
			ti.setImageAutoSize(true);
			PopupMenu jpm = new PopupMenu();
			MenuItem mix = new MenuItem("open");
			mix.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(true);
				}
			});
			jpm.add(mix);
			MenuItem mi = new MenuItem("exit");
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					close();
				}
			});
			jpm.add(mi);
			ti.setPopupMenu(jpm);
			try {
				st.add(ti);
			} catch (AWTException e1) {
				e1.printStackTrace();
			}
			ti.addActionListener(x -> setVisible(true));
		}

		// All three timers are daemons, created before createRefreshTask schedules onto them.
		t3 = new Timer("监视器刷新线程", true);
		t2 = new Timer("仪表盘刷新线程", true);
		t = new Timer("状态刷新线程", true);

		createRefreshTask(kc, ysp);

		JPanel panel_1 = new JPanel();
		panel_1.setOpaque(false);
		linesPanel.add(panel_1, BorderLayout.NORTH);
		panel_1.setLayout(new BorderLayout(0, 0));

		textField = new JTextField();
		panel_1.add(textField);
		textField.setColumns(10);
		textField.setToolTipText("Line address:port");

		JButton btnNewButton = new JButton("Add line");
		// The typed "address:port" text is parsed by MultipurposeSocketAddress; any
		// RuntimeException from parsing or adding becomes an "Input format error" dialog.
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					kc.addRemoteLines(new MultipurposeSocketAddress(textField
							.getText()));
				} catch (RuntimeException ex) {
					JOptionPane.showMessageDialog(KLALBStateGUI2.this,
							"Input format error", "Error",
							JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
				}
			}
		});
		panel_1.add(btnNewButton, BorderLayout.EAST);

		JButton btnReconnect = new JButton("ReconnectAll");
		btnReconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Asks the controller to reconnect all lines at once.
				kc.reconnectImmediately();
			}
		});
		panel_1.add(btnReconnect, BorderLayout.WEST);

		JPanel panel_3 = new JPanel();
		panel_3.setBackground(new Color(255, 255, 255));
		tabbedPane.addTab("Network graph", null, panel_3, null);
		panel_3.setLayout(new BorderLayout(0, 0));

		JPanel panel_4 = new JPanel();
		panel_3.add(panel_4, BorderLayout.NORTH);
		panel_4.setLayout(new BorderLayout(0, 0));

		textFieldLocate = new JTextField();
		panel_4.add(textFieldLocate, BorderLayout.CENTER);
		textFieldLocate.setColumns(10);

		graph = new NetworkGraphPanel(kc);
		graph.setOpaque(false);

		JScrollPane jsp = new JScrollPane();
		// Wheel scrolling is turned off so the wheel listener below zooms the graph instead of
		// scrolling it.
		jsp.setWheelScrollingEnabled(false);
		jsp.setViewportView(graph);

		// Drag-to-pan. The press point is stored in graph coordinates and never updated. Each drag
		// scrolls the viewport by the gap between it and the pointer. Because the graph moves
		// under the pointer, the gap shrinks back: press at x=100, drag to x=90 and the view
		// scrolls +10, after which that screen spot reads x=100 again.
		MouseAdapter ma = new MouseAdapter() {
			private Point origin;

			@Override
			public void mousePressed(MouseEvent e) {
				origin = new Point(e.getPoint());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (origin != null) {
					int deltaX = origin.x - e.getX();
					int deltaY = origin.y - e.getY();
					Rectangle view = jsp.getViewport().getVisibleRect();
					view.x += deltaX;
					view.y += deltaY;
					jsp.getViewport().scrollRectToVisible(view);
				}
			}
		};
		graph.addMouseWheelListener(new MouseWheelListener() {
			// Zoom factor kept by this listener, starting at 1.0 and held between 0.1 and 5.0.
			private double scaleidx = 1.0;

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				int val = e.getWheelRotation();
				double scaleidxold = scaleidx;
				// Each wheel notch multiplies the factor by 1.1, or divides it by 1.1 when
				// rotation is negative: 1.0 becomes 1.1 for one notch and about 0.909 for minus
				// one.
				scaleidx *= Math.pow(1.1, val);
				if (scaleidx > 5.0) {
					scaleidx = 5.0;
				}
				if (scaleidx < 0.1) {
					scaleidx = 0.1;
				}
				// Ratio actually applied after clamping, so at a limit it is 1.0 and the view does
				// not shift.
				double pow = scaleidx / scaleidxold;
				Point pos = jsp.getViewport().getViewPosition();
				double canvasX = e.getX();
				double canvasY = e.getY();
				// Width and height are read before setScale/updateBounds, so they are the pre-zoom
				// sizes used to place the cursor proportionally.
				double w = graph.getWidth();
				double h = graph.getHeight();
				double percentX = canvasX / w;
				double percentY = canvasY / h;
				graph.setScale(scaleidx);
				graph.updateBounds();
				// keep the point under the cursor fixed while zooming
				double newcanvasX = percentX * w * pow;
				double newcanvasY = percentY * h * pow;
				// Example: cursor at x=400 on a 1000 px wide graph with pow 1.1 gives percentX 0.4
				// and a new x of 440, so the view moves 40 px right; the compound assignment
				// truncates the double back to int.
				double dx = newcanvasX - canvasX;
				double dy = newcanvasY - canvasY;
				pos.x += dx;
				pos.y += dy;
				jsp.getViewport().setViewPosition(pos);
			}
		});

		JButton btnLocate = new JButton("Locate");
		btnLocate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String text = textFieldLocate.getText();
				try {
					// Inet6Address.getByName parses literal addresses and can also resolve host
					// names; UnknownHostException becomes the "Input format error" dialog below.
					Inet6Address addr = (Inet6Address) Inet6Address
							.getByName(text);
					// Nodes are looked up by IPv6Address. A missing key produces a warning rather
					// than moving the view.
					GraphPanel.GraphNode node = graph
							.getNodes().get(new org.zenrovel.cloud.network.ipv6.IPv6Address(addr));
					if (node == null) {
						JOptionPane.showMessageDialog(KLALBStateGUI2.this,
								"Address not found", "Warning",
								JOptionPane.WARNING_MESSAGE);
					} else {
						// Converts node model coordinates to pixels by adding the graph
						// translation and multiplying by the scale, then subtracts half the
						// viewport to centre the node. Example: x=50, translateX=150, scale 2 and
						// a 600 px viewport give (50+150)×2−300 = 100.
						Point pos = new Point();
						// Refreshes the graph bounds before reading translation and scale, as the
						// zoom handler also does after setScale.
						graph.updateBounds();
						Dimension dim = jsp.getViewport().getExtentSize();
						pos.x = (int) ((node.getX() + graph.getTranslateX())
								* graph.getScale() - dim.width / 2);
						pos.y = (int) ((node.getY() + graph.getTranslateY())
								* graph.getScale() - dim.height / 2);
						jsp.getViewport().setViewPosition(pos);
					}
				} catch (UnknownHostException e1) {
					JOptionPane.showMessageDialog(KLALBStateGUI2.this,
							"Input format error", "Error",
							JOptionPane.ERROR_MESSAGE);
					e1.printStackTrace();
				}
			}
		});
		panel_4.add(btnLocate, BorderLayout.EAST);

		JButton btnHome = new JButton("Home");
		btnHome.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Home reuses the Locate path by copying the node's own address into the search
				// field and pressing Locate programmatically.
				textFieldLocate.setText(addressField.getText());
				btnLocate.doClick();
			}
		});
		panel_4.add(btnHome, BorderLayout.WEST);

		// The same adapter takes press and drag events, so mousePressed sets the origin that
		// mouseDragged reads.
		graph.addMouseListener(ma);
		graph.addMouseMotionListener(ma);

		panel_3.add(jsp, BorderLayout.CENTER);

		yspc = new YScrollPane(730);
		yspc.setOpaque(false);

		JPanel configsPanel = new JPanel();
		configsPanel.setLayout(new BorderLayout(0, 0));
		configsPanel.add(yspc);
		// Fills addressField2 and asnField, which tsk2 writes on every run.
		addSettingItems(yspc);
		JButton btnSave = new JButton("Save settings");
		yspc.add(btnSave, BorderLayout.NORTH);
		tabbedPane.addTab("Settings", null, configsPanel, null);
		configsPanel.setOpaque(false);

		textField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Pressing Enter in the line field has the same effect as clicking "Add line".
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					btnNewButton.doClick();
				}
			}
		});
		textFieldLocate.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Pressing Enter in the locate field runs the Locate action.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					btnLocate.doClick();
				}
			}
		});
	}

	/**
	 * Adds a bold header and two text rows, all 720×30, keeps the rows' text fields in
	 * addressField2 and asnField for tsk2, and then calls updateScrool so the pane accounts for
	 * the new rows.
	 */
	private void addSettingItems(YScrollPane settings) {
		SettingItem si = new SettingItem("Basic settings", UIEnv.getFont()
				.deriveFont(20f).deriveFont(Font.BOLD), 720, 30);
		settings.getView().add(si);
		TextSettingItem addr6 = new TextSettingItem("IPv6 address", 720, 30);
		addressField2 = addr6.getTextField();
		settings.getView().add(addr6);
		TextSettingItem asn = new TextSettingItem("AS number", 720, 30);
		asnField = asn.getTextField();
		settings.getView().add(asn);
		settings.updateScrool();

	}

	/**
	 * Creates five tasks, each first run 200 ms after scheduling: the line list every 500 ms and
	 * the graph every 100 ms on t, the dashboard every 100 ms on t2, and the per-line monitor
	 * update every 200 ms and sampling every 20 ms, both on t3.
	 */
	private void createRefreshTask(KLALBController kc, YScrollPane ysp) {
		if (tsk != null)
			tsk.cancel();
		tsk = new TimerTask() {
			@Override
			public void run() {
				// The whole body is posted to the Swing event thread because it adds, removes and
				// shows line panels.
				SwingUtilities.invokeLater(() -> {
				Object[] kll = kc.getLines().toArray();
				for (int ix = 0; ix < kll.length; ix++) {
					// Elements that are not KLALBRemoteLink are skipped; the pattern binds the
					// line as ent.
					if (!(kll[ix] instanceof KLALBRemoteLink ent)) continue;
					// Linear search for a panel already bound to an equal tunnel; its visibility
					// becomes showoffline selected or state equal to 2.
					Component[] count = ysp.getView().getComponents();
					boolean found = false;
					for (int i = 0; i < count.length; i++) {
						Component tp = count[i];
						if (tp instanceof TPanel2
								&& ((TPanel2) tp).getTunnel().equals(ent)) {
							tp.setVisible(showoffline.isSelected()
									|| ent.getState() == 2);
							found = true;
							break;
						}
					}
					// A line with no panel gets a new TPanel2, appended at the end with the same
					// visibility rule.
					if (!found) {
						TPanel2 tp = new TPanel2(ent, kc);
						tp.setVisible(showoffline.isSelected()
								|| ent.getState() == 2);
						ysp.getView().add(tp);
					}
				}
				// Second pass: a panel whose tunnel is no longer among the controller's lines is
				// removed; the rest refresh traffic only while visible, and a failure is printed
				// so the loop goes on to the next panel.
				Component[] count = ysp.getView().getComponents();
				for (int i = 0; i < count.length; i++) {
					Component tp = count[i];
					if (tp instanceof TPanel2) {
						if (kc.getLines()
								.contains(((TPanel2) tp).getTunnel())) {
							try {
								if (tp.isVisible())
									((TPanel2) tp).updateTraffic();
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						} else {
							ysp.getView().remove(tp);
						}
					}
				}
				ysp.updateScrool();
				});
			}
		};
		t.scheduleAtFixedRate(tsk, 200, 500);
		if (tsk2 != null)
			tsk2.cancel();
		tsk2 = new TimerTask() {
			@Override
			public void run() {
				// Load is current rate × 100 / maximum. When the maximum is 0 the result is
				// infinite or NaN, isFinite fails, and both the label and the dial keep their last
				// values.
				double outload = kc.getLinkMonitor().getOutSpeed() * 100.0
						/ kc.getLinkMonitor().getOutSpeedMax();
				if (Double.isFinite(outload)) {
					upSpeedText.setLabel(KLALBUtils.bytesUnit(kc
							.getLinkMonitor().getOutSpeed()) + "/s");
					// Exponential smoothing with weight 0.02 per 100 ms run: under a steady 50%
					// load from 0 the dial reads 1.0 after one run and about 25 after 35 runs
					// (1−0.98^35 ≈ 0.507). The cap of 101 keeps the pointer just past the scale
					// end.
					upSpeed.setValue(Math.min(upSpeed.getValue().doubleValue()
							* 0.98 + outload * 0.02, 101.0));
				}
				double inload = kc.getLinkMonitor().getInSpeed() * 100.0
						/ kc.getLinkMonitor().getInSpeedMax();
				if (Double.isFinite(inload)) {
					downSpeedText.setLabel(KLALBUtils.bytesUnit(kc
							.getLinkMonitor().getInSpeed()) + "/s");
					downSpeed.setValue(Math.min(downSpeed.getValue()
							.doubleValue() * 0.98 + inload * 0.02, 101));
				}
				double outPPSload = kc.getLinkMonitor().getOutPPS() * 100.0
						/ kc.getLinkMonitor().getOutPPSMax();
				if (Double.isFinite(outPPSload)) {
					upPPSText.setLabel(KLALBUtils.defaultUnit(kc
							.getLinkMonitor().getOutPPS()) + "PPS");
					upPPS.setValue(Math.min(upPPS.getValue().doubleValue()
							* 0.98 + outPPSload * 0.02, 101));
				}
				double inPPSload = kc.getLinkMonitor().getInPPS() * 100.0
						/ kc.getLinkMonitor().getInPPSMax();
				if (Double.isFinite(inPPSload)) {
					downPPSText.setLabel(KLALBUtils.defaultUnit(kc
							.getLinkMonitor().getInPPS()) + "PPS");
					downPPS.setValue(Math.min(downPPS.getValue().doubleValue()
							* 0.98 + inPPSload * 0.02, 101));
				}
				// The data-monitor rates are divided by the link monitor's maximum, so the hollow
				// and solid pointers on one dial share the same scale.
				double outload1 = kc.getDatatMonitor().getOutSpeed() * 100.0
						/ kc.getLinkMonitor().getOutSpeedMax();
				if (Double.isFinite(outload1)) {
					upDataSpeed.setValue(Math.min(
							upDataSpeed.getValue().doubleValue() * 0.98
									+ outload1 * 0.02, 101));
				}
				double inload1 = kc.getDatatMonitor().getInSpeed() * 100.0
						/ kc.getLinkMonitor().getInSpeedMax();
				if (Double.isFinite(inload1)) {
					downDataSpeed.setValue(Math.min(
							downDataSpeed.getValue().doubleValue() * 0.98
									+ inload1 * 0.02, 101));
				}
				double outPPSload1 = kc.getDatatMonitor().getOutPPS() * 100.0
						/ kc.getLinkMonitor().getOutPPSMax();
				if (Double.isFinite(outPPSload1)) {
					upDataPPS.setValue(Math.min(
							upDataPPS.getValue().doubleValue() * 0.98
									+ outPPSload1 * 0.02, 101));
				}
				double inPPSload1 = kc.getDatatMonitor().getInPPS() * 100.0
						/ kc.getLinkMonitor().getInPPSMax();
				if (Double.isFinite(inPPSload1)) {
					downDataPPS.setValue(Math.min(
							downDataPPS.getValue().doubleValue() * 0.98
									+ inPPSload1 * 0.02, 101));
				}
				// Text fields are written only when the new string differs, so an unchanged value
				// does not rewrite the field ten times a second.
				String contt = Long.toString(kc.getIpv6Router()
						.getKlalbRouteProtol().getDevicesFound());
				if (!contt.equals(devicesOnline.getText()))
					devicesOnline.setText(contt);
				String address = kc.getSelf().getAddress().toString();
				if (!address.equals(addressField.getText())) {
					addressField.setText(address);
				}
				if (!address.equals(addressField2.getText())) {
					addressField2.setText(address);
				}
				String asnstr = Long.toString(kc.getIpv6Router().getASN());
				if (!asnstr.equals(asnField.getText())) {
					asnField.setText(asnstr);
				}
			}
		};
		t2.scheduleAtFixedRate(tsk2, 200, 100);
		if (tsk3 != null)
			tsk3.cancel();
		tsk3 = new TimerTask() {
			@Override
			public void run() {
				// Refreshes every line panel's monitor graph, hidden ones included; the catch
				// keeps one panel's RuntimeException from escaping, which would end the t3 thread
				// and with it tsk4.
				Component[] count = ysp.getView().getComponents();
				for (int i = 0; i < count.length; i++) {
					Component tp = count[i];
					if (tp instanceof TPanel2) {
						try {
							((TPanel2) tp).getMdg().updateTraffic();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		t3.scheduleAtFixedRate(tsk3, 200, 200);
		if (tsk4 != null)
			tsk4.cancel();
		tsk4 = new TimerTask() {
			@Override
			public void run() {
				// Samples data for each panel every 20 ms. It shares thread t3 with tsk3, so the
				// two never run at the same time.
				Component[] count = ysp.getView().getComponents();
				for (int i = 0; i < count.length; i++) {
					Component tp = count[i];
					if (tp instanceof TPanel2) {
						try {
							((TPanel2) tp).getMdg().recordData();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		t3.scheduleAtFixedRate(tsk4, 200, 20);
		if (tsk5 != null)
			tsk5.cancel();
		tsk5 = new TimerTask() {
			@Override
			public void run() {
				// Reloads the node set, advances the layout simulation by five runPhy steps per
				// 100 ms run, and repaints only while the graph is visible.
				graph.loadNodes();
				for (int i = 0; i < 5; i++) {
					graph.runPhy();
				}
				if (graph.isVisible()) {
					graph.repaint();
					graph.revalidate();
				}
			}
		};
		t.scheduleAtFixedRate(tsk5, 200, 100);
	}

	/**
	 * Hides the window, cancels the line-list task and removes the tray icon; st is used here
	 * without a null check.
	 */
	public void close() {
		setVisible(false);
		if (tsk != null) {
			tsk.cancel();
		}
		st.remove(ti);
	}

	/**
	 * Starts the window against a newly constructed default KLALBController.
	 */
	public static void main(String[] args) throws IOException,
			InterruptedException {

		KLALBStateGUI2 kcg = new KLALBStateGUI2(new KLALBController());
		kcg.setVisible(true);

	}
}
