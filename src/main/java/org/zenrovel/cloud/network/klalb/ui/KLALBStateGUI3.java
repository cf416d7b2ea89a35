/*
 * Builds a tabbed monitoring and settings window around a KLALBController, with four fixed tabs: a
 * pannable, zoomable network graph, a dashboard of dials, a list of remote lines and a settings
 * form. The constructor builds the UI first, then registers a tray icon, then starts the timers.
 * The timer tasks read the controller's monitors, router, clock and line list and push the values
 * into the dial datasets, text fields and line panels. Settings go both ways: loadConfig copies
 * the controller item of a KLALBConfig into the form, and saveConfig checks the form, writes it
 * back into that config and passes it to the consumer given to setSaveComsumer. Sliders hold
 * integers that map to real values, for example burst limit = 1 + position/1000.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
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
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.data.general.DefaultValueDataset;
import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.klalb.uitool.CheckBoxSettingItem;
import org.zenrovel.cloud.klalb.uitool.ComboSettingItem;
import org.zenrovel.cloud.klalb.uitool.SettingItem;
import org.zenrovel.cloud.klalb.uitool.SliderSettingItem;
import org.zenrovel.cloud.klalb.uitool.TextAreaSettingItem;
import org.zenrovel.cloud.klalb.uitool.TextButtonSettingItem;
import org.zenrovel.cloud.klalb.uitool.TextSettingItem;
import org.zenrovel.cloud.klalb.uitool.XDefaultListModel;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6NetworkLink;
import org.zenrovel.cloud.network.klalb.KLALBConfig;
import org.zenrovel.cloud.network.klalb.KLALBConfigItem;
import org.zenrovel.cloud.network.klalb.KLALBController;
import org.zenrovel.cloud.network.klalb.KLALBControllerConfigItem;
import org.zenrovel.cloud.network.klalb.KLALBRemoteLink;
import org.zenrovel.cloud.network.klalb.KLALBUtils;
import org.zenrovel.cloud.network.srv6.SRv6Router;
import org.zenrovel.ui.XFrame;
import org.zenrovel.ui.YScrollPane;

//运维面板
//NOC Panel
public class KLALBStateGUI3 extends XFrame {

    private Dimension dashSize = new Dimension(101,115);

    //SystemTray
    private SystemTray st;
    private TrayIcon ti;

    /**
     * The config last passed to loadConfig. saveConfig writes the form into this same object, and
     * creates a new config holding one controller item when nothing was loaded.
     */
    private KLALBConfig config;

    private JCheckBox nogui;

    private ClosableTabbedPane tabbedPane;

    /**
     * Read-only field showing the controller's own address, kept up to date by
     * updateDashboardData. The graph tab's home button also reads it to locate the local node.
     */
    private JTextField addressField;
    /**
     * Count of discovered devices, written by updateDashboardData only when the number changes.
     */
    private JTextField devicesOnline;

    /**
     * The fields from here to tunDeviceName are settings-form inputs, except textFieldTime.
     * loadConfig fills them from the config item and saveConfig reads them back.
     */
    private JTextField addressFieldSet;
    private JTextArea dnsAreaSet;
    private JTextField asnFieldSet;
    private JTextField asnField2;
    private JComboBox comboCongestion;
    private JTextField tcpListeningSet;
    private JTextField udpListeningSet;
    private JTextArea openLineTabelSet;
    private JTextArea connectLineTabelSet;
    /**
     * Interfaces listed in the exclusion setting. saveConfig stores only their names, and
     * loadConfig looks each name up again on the local machine.
     */
    private XDefaultListModel<NetworkInterface> nilsimdl;
    private JTextArea ntpServerSet;
    private JCheckBox denyBroadcast;
    private JCheckBox denyQuery;
    private JComboBox comboLang;
    private JTextField textFieldTime;
    private JTextField tunDeviceName;

    //Dash data
    private DefaultValueDataset upSpeed,downSpeed,upPPS,downPPS;
    private DefaultValueDataset upDataSpeed,downDataSpeed,upDataPPS,downDataPPS;
    private DefaultValueDataset backplaneDelay,backplanePPS,backplaneECNRate,backplaneLossRate;

    //Dash text
    private DialTextAnnotation upSpeedText,downSpeedText,upPPSText,downPPSText;
    private DialTextAnnotation backplaneDelayText,backplanePPSText,backplaneECNRateText,backplaneLossRateText;

    //UI component
    private YScrollPane ysp;
    /**
     * Scroll pane of the settings tab. addSettingItems stacks the form rows into its view.
     */
    private YScrollPane yspc;

    //Setting component
    private JCheckBoxMenuItem showoffline;
    /**
     * Slider positions are integers. The label listeners in addSettingItems and the conversions in
     * saveConfig and loadConfig turn them into the real setting values.
     */
    private SliderSettingItem linkConnectionsCount;
    private SliderSettingItem nagleDelayTime;
    private SliderSettingItem linkNagleDelayTime;
    private SliderSettingItem burstLimit;
    private SliderSettingItem delayHbound;
    private SliderSettingItem delayLbound;
    private ComboSettingItem performanceStrategy;
    private ComboSettingItem congestions;
    private JComboBox comboPerformance;

    //UI component
    private JTextField textField;

    //network graph
    private NetworkGraphPanel graph;
    /**
     * Address to centre the graph on, parsed by locateAddressInGraph.
     */
    private JTextField textFieldLocate;


    /**
     * Uses a default title made from the localized product name and a fixed version string.
     */
    public KLALBStateGUI3(KLALBController kc)
    {
        this(kc,"KLALB "+UIEnv.getRsb().getString("srv6acc")+" V"+"3.6.0");
    }

    /**
     * Create the application.
     */
    public KLALBStateGUI3(KLALBController kc,String title) {
        // The order matters. The tasks started by initTimers use ysp, graph, the dial datasets and
        // showoffline, and initUI is what creates all of them.
        initUI(kc,title);
        initSystemTray();
        initTimers(kc);
    }

    /**
     * Tabs are added in the order graph, dashboard, remote lines, settings, so those are tabs 0 to
     * 3. Node information tabs from addNodeInformationPanel are appended after them.
     */
    private void initUI(KLALBController kc,String title) {
        //Main interface settings
        setIconImage(UIEnv.getIcon());
        setTitleColor(UIEnv.getDefaultTitleColor());  // Set the color of the title bar
        getContentPane().setBackground(UIEnv.getDefaultBackgroundColor());
        getTitlelabel().setFont(UIEnv.getFont().deriveFont(17f));
        getTitlepanel().setBorder(new LineBorder(Color.LIGHT_GRAY));
        getTitlelabel().setForeground(Color.WHITE);

        tabbedPane = new ClosableTabbedPane(SwingConstants.TOP);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        // Add network graph panel
        createNetworkGraphPanel(kc);

        // Add dashboard panel
        createDashboardPanel(kc);

        // Add remote lines panel
        createRemoteLinesPanel(kc);

        // Add settings panel
        createSettingsPanel();

        // Add menu bar
        createMenuBar();

        setTitle(title);
        // Fixed starting size. setLocationRelativeTo(null) after it centres the window using this
        // size.
        setSize(1200,780);

        //Center display
        setLocationRelativeTo(null); // Center the JFrame on the screen
    }

    /**
     * Dashboard tab: a clock strip at the top and a left-aligned flow of ten dials below it (two
     * speed, two packet rate and four backplane dials).
     */
    private void createDashboardPanel(KLALBController kc) {
        JPanel dashboardPanel = new JPanel();
        dashboardPanel.setBackground(Color.WHITE);
        dashboardPanel.setOpaque(false);

        // createIcon returns null when the image cannot be read, and the tab is then added without
        // an icon.
        Icon icon = createIcon("/assets/dashboard.png", 15, 15); // Set icon size to 15x15
        tabbedPane.addTab(UIEnv.getRsb().getString("dashboard"), icon, dashboardPanel, null, false);
        dashboardPanel.setLayout(new BorderLayout());

        createTimeInfoPanel(dashboardPanel);

        JPanel dialsPanel = new JPanel();
        dialsPanel.setOpaque(false);
        dialsPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        dashboardPanel.add(dialsPanel, BorderLayout.CENTER);

        createSpeedDials(dialsPanel);

        createPPSDials(dialsPanel);

        createBackplaneDials(dialsPanel);
    }

    /**
     * Graph tab: a locate bar on top (home button, address field, find button), the graph in a
     * scroll pane in the middle, and the device-count and own-address read-outs along the bottom.
     */
    private void createNetworkGraphPanel(KLALBController kc) {
        JPanel dashboardPanel = new JPanel();
        dashboardPanel.setBackground(Color.WHITE);

        Icon icon = createIcon("/assets/graph.png", 15, 15); // Set icon size to 15x15
        tabbedPane.addTab(UIEnv.getRsb().getString("networkgraph"), icon, dashboardPanel, null,false);
        dashboardPanel.setLayout(new BorderLayout(0, 0));

        JPanel locatePanel = new JPanel();
        dashboardPanel.add(locatePanel, BorderLayout.NORTH);
        locatePanel.setLayout(new BorderLayout(0, 0));

        textFieldLocate = new JTextField();
        locatePanel.add(textFieldLocate, BorderLayout.CENTER);
        textFieldLocate.setColumns(10);

        graph = new NetworkGraphPanel(kc,this);
        graph.setOpaque(false);
        JScrollPane jsp = new JScrollPane();
        // Wheel scrolling is turned off so the wheel only zooms, through addGraphZoomSupport,
        // instead of also scrolling the viewport.
        jsp.setWheelScrollingEnabled(false);
        jsp.setViewportView(graph);


        // Installs drag-to-pan on the graph; addGraphZoomSupport then adds wheel zoom.
        initEventListeners(kc,jsp);
        addGraphZoomSupport(jsp);

        JButton btnLocate = new JButton(UIEnv.getRsb().getString("find"));
        btnLocate.addActionListener(e->{
            locateAddressInGraph(jsp);
        });
        locatePanel.add(btnLocate, BorderLayout.EAST);

        JButton btnHome = new JButton(UIEnv.getRsb().getString("home"));
        btnHome.addActionListener(e->{
            // The home button copies the own address into the locate field and clicks find, so it
            // centres the graph on the local node. If that field is empty, find shows the format
            // error dialog.
            textFieldLocate.setText(addressField.getText());
            btnLocate.doClick();
        });
        locatePanel.add(btnHome, BorderLayout.WEST);

        dashboardPanel.add(jsp, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel();
        dashboardPanel.add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.setLayout(new BorderLayout(0, 0));

        // Pressing Enter in the locate field clicks the find button.
        textFieldLocate.addKeyListener(createEnterKeyListener(btnLocate));

        JPanel panelp = new JPanel();
        panelp.setOpaque(false);
        bottomPanel.add(panelp, BorderLayout.CENTER);
        // One row, two equal cells: the online-devices count on the left and the address row on
        // the right.
        panelp.setLayout(new GridLayout(1, 2, 0, 0));

        createOnlineDevicesPanel(panelp);
        createAddressInfoPanel(panelp);
    }

    /**
     * Zooms around the mouse pointer: the graph is rescaled, then the viewport is shifted so the
     * graph point under the pointer stays under it.
     */
    private void addGraphZoomSupport(JScrollPane jsp) {
        graph.addMouseWheelListener(new MouseWheelListener() {
            // The zoom factor kept between wheel events, starting at 1 (unscaled) and kept between
            // 0.1 and 5.
            private double scaleidx = 1;

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                int val = e.getWheelRotation();
                double scaleidxold = scaleidx;
                // Each notch multiplies the zoom by 1.1; a positive rotation (wheel turned toward
                // the user) zooms in. Two notches from 1 give 1.21.
                scaleidx*=Math.pow(1.1,val);
                scaleidx = Math.max(0.1,Math.min(5,scaleidx));
                // The ratio actually applied after clamping. At the 5 limit a further zoom-in
                // gives pow = 1, so nothing moves.
                double pow = scaleidx / scaleidxold;

                Point pos = jsp.getViewport().getViewPosition();

                double canvasX = e.getX();
                double canvasY = e.getY();

                // Width and height are read before setScale and updateBounds, so they are the old
                // size. percentX * w * pow reduces to canvasX * pow.
                double w = graph.getWidth();
                double h = graph.getHeight();
                double percentX = canvasX/w;
                double percentY = canvasY/h;

                graph.setScale(scaleidx);
                graph.updateBounds();

                double newcanvasX = percentX*w*pow;
                double newcanvasY = percentY*h*pow;

                // Shift needed to keep the pointed-at point in place. At zoom 1 with the pointer
                // at x = 500, one notch in gives pow 1.1, newcanvasX 550 and dx 50, so the view
                // moves 50 px right.
                double dx = newcanvasX - canvasX;
                double dy = newcanvasY-canvasY;

                // The compound assignment truncates the double shift to the int field of Point.
                pos.x+=dx;
                pos.y+=dy;

                jsp.getViewport().setViewPosition(pos);
            }
        });
    }

    /**
     * Parses the locate text into an IPv6 address, looks up the graph node with that key, and
     * scrolls so the node sits in the centre of the viewport.
     */
    private void locateAddressInGraph(JScrollPane jsp) {
        String text = textFieldLocate.getText();
        try {
            // InetAddress.getByName also accepts host names and resolves them, so a name can be
            // looked up as well as a literal address. Text it cannot resolve raises
            // UnknownHostException, which is reported as a format error below.
            GraphPanel.GraphNode node = graph.getNodes()
                    .get(new IPv6Address((Inet6Address) InetAddress.getByName(text)));
            if(node==null){
                JOptionPane.showMessageDialog(this,"Address not found",
                        UIEnv.getRsb().getString("warning"),JOptionPane.WARNING_MESSAGE);
            }else{
                Point pos = new Point();
                // updateBounds runs first so that the scale and translation read below match the
                // current layout.
                graph.updateBounds();

                Dimension dim = jsp.getViewport().getExtentSize();

                // The node is mapped to canvas pixels, (x + translate) * scale, and half the
                // viewport is subtracted to centre it. Example: x = 400, translate 0, scale 2 and
                // an 800 px wide viewport give 800 - 400 = 400.
                pos.x = (int) ((node.getX() + graph.getTranslateX())*graph.getScale()-dim.width/2);
                pos.y = (int) ((node.getY() + graph.getTranslateY())*graph.getScale()-dim.height/2);

                jsp.getViewport().setViewPosition(pos);
            }
        } catch (UnknownHostException e1) {
            JOptionPane.showMessageDialog(this,"Input format error",UIEnv.getRsb().getString("error"),
                    JOptionPane.ERROR_MESSAGE);
            e1.printStackTrace();
        }
    }

    /**
     * Upload and download speed dials. Each has two datasets: the main needle from the link
     * monitor and a second needle from the data monitor.
     */
    private void createSpeedDials(JPanel dashs) {
        upSpeed = new DefaultValueDataset(Double.valueOf(0));
        upDataSpeed = new DefaultValueDataset(Double.valueOf(0));
        DialPanel dialup = new DialPanel(150,UIEnv.getRsb().getString("uploadspeed"),upSpeed,upDataSpeed,
                Color.RED,new Color(127,0,0));
        dialup.addGradientRanges(UIEnv.RANGE_1);
        upSpeedText = dialup.getTextAnnotation();
        dashs.add(dialup);

        downSpeed = new DefaultValueDataset(Double.valueOf(0));
        downDataSpeed = new DefaultValueDataset(Double.valueOf(0));
        DialPanel dialdown = new DialPanel(150,UIEnv.getRsb().getString("downloadspeed")
                ,downSpeed,downDataSpeed,Color.GREEN,new Color(0,127,0));
        dialdown.addGradientRanges(UIEnv.RANGE_1);
        downSpeedText = dialdown.getTextAnnotation();
        dashs.add(dialdown);
    }

    /**
     * Packet-rate dials with the same two-needle layout as the speed dials.
     */
    private void createPPSDials(JPanel dashs) {
        upPPS = new DefaultValueDataset(Double.valueOf(0));
        upDataPPS = new DefaultValueDataset(Double.valueOf(0));
        DialPanel dialupPPS = new DialPanel(150,UIEnv.getRsb().getString("uploadpps")
                ,upPPS,upDataPPS,Color.RED,new Color(127,0,0));
        dialupPPS.addGradientRanges(UIEnv.RANGE_1);
        upPPSText = dialupPPS.getTextAnnotation();
        dashs.add(dialupPPS);

        downPPS = new DefaultValueDataset(Double.valueOf(0));
        downDataPPS = new DefaultValueDataset(Double.valueOf(0));
        DialPanel dialdownPPS = new DialPanel(150,UIEnv.getRsb().getString("downloadpps")
                ,downPPS,downDataPPS,Color.GREEN,new Color(0,127,0));
        dialdownPPS.addGradientRanges(UIEnv.RANGE_1);
        downPPSText = dialdownPPS.getTextAnnotation();
        dashs.add(dialdownPPS);
    }

    /**
     * The four backplane dials pass null as the second dataset, so each has one needle, and each
     * uses its own range set from UIEnv.
     */
    private void createBackplaneDials(JPanel dashs) {
        backplaneDelay = new DefaultValueDataset(Double.valueOf(0));
        DialPanel dialupPPS = new DialPanel(150,UIEnv.getRsb().getString("backplanedelay")
                ,backplaneDelay,null,Color.BLUE,new Color(0,0,127));
        dialupPPS.addGradientRanges(UIEnv.RANGE_2);
        backplaneDelayText = dialupPPS.getTextAnnotation();
        dashs.add(dialupPPS);

        backplanePPS = new DefaultValueDataset(Double.valueOf(0));
        DialPanel backPPS = new DialPanel(150,UIEnv.getRsb().getString("backplanepps")
                ,backplanePPS,null,Color.BLUE,new Color(0,0,127));
        backPPS.addGradientRanges(UIEnv.RANGE_1);
        backplanePPSText = backPPS.getTextAnnotation();
        dashs.add(backPPS);

        backplaneECNRate = new DefaultValueDataset(Double.valueOf(0));
        DialPanel ecnRate = new DialPanel(150,UIEnv.getRsb().getString("backplaneecnrate")
                ,backplaneECNRate,null,Color.BLUE,new Color(0,0,127));
        ecnRate.addGradientRanges(UIEnv.RANGE_3);
        backplaneECNRateText = ecnRate.getTextAnnotation();
        dashs.add(ecnRate);

        backplaneLossRate = new DefaultValueDataset(Double.valueOf(0));
        DialPanel lossRate1 = new DialPanel(150,UIEnv.getRsb().getString("backplanelossrate")
                ,backplaneLossRate,null,Color.BLUE,new Color(0,0,127));
        lossRate1.addGradientRanges(UIEnv.RANGE_4);
        backplaneLossRateText = lossRate1.getTextAnnotation();
        dashs.add(lossRate1);
    }


    /**
     * Adds the own-address row to the graph tab's bottom strip: a label, a read-only centred field
     * and a copy button.
     */
    private void createAddressInfoPanel(JPanel parent) {
        // IPv6 Address row
        JPanel addressRow = new JPanel();
        addressRow.setOpaque(false);
        parent.add(addressRow);
        addressRow.setLayout(new BorderLayout(0, 0));

        JLabel addressLabel = new JLabel(UIEnv.getRsb().getString("ipv6addr"));
        addressLabel.setFont(UIEnv.getFont().deriveFont(18f));
        addressLabel.setHorizontalAlignment(SwingConstants.CENTER);
        addressRow.add(addressLabel, BorderLayout.WEST);

        JPanel addressFieldPanel = new JPanel();
        addressFieldPanel.setOpaque(false);
        addressRow.add(addressFieldPanel, BorderLayout.CENTER);
        addressFieldPanel.setLayout(new BorderLayout(0, 0));

        addressField = new JTextField();
        addressField.setEditable(false);
        addressField.setHorizontalAlignment(SwingConstants.CENTER);
        addressField.setOpaque(false);
        addressField.setFont(UIEnv.getFont().deriveFont(18f));
        addressFieldPanel.add(addressField, BorderLayout.CENTER);
        addressField.setColumns(10);

        JButton btnCopyAddress = new JButton(UIEnv.getRsb().getString("copy"));
        btnCopyAddress.addActionListener(e -> {
            // Puts the field text on the system clipboard. The owner is null, so no callback comes
            // when the clipboard content is replaced.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(addressField.getText()), null);
        });
        addressFieldPanel.add(btnCopyAddress, BorderLayout.EAST);
    }

    private void createASNInfoPanel(JPanel parent) {
        // ASN row
        JPanel asnRow = new JPanel();
        asnRow.setOpaque(false);
        parent.add(asnRow);
        asnRow.setLayout(new BorderLayout(0, 0));

        JLabel asnLabel = new JLabel(UIEnv.getRsb().getString("asnumber"));
        asnLabel.setFont(UIEnv.getFont().deriveFont(18f));
        asnRow.add(asnLabel, BorderLayout.WEST);

        asnField2 = new JTextField();
        asnField2.setFont(UIEnv.getFont().deriveFont(18f));
        asnField2.setHorizontalAlignment(SwingConstants.CENTER);
        asnField2.setEditable(false);
        asnRow.add(asnField2, BorderLayout.CENTER);
        asnField2.setColumns(10);

        JButton btnCopyASN = new JButton(UIEnv.getRsb().getString("copy"));
        btnCopyASN.addActionListener(e -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(asnField2.getText()), null);
        });
        asnRow.add(btnCopyASN, BorderLayout.EAST);
    }

    /**
     * Adds the online-devices box in a gray border. Its field is read-only and filled only by
     * updateDashboardData.
     */
    private void createOnlineDevicesPanel(JPanel parent) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setBorder(new LineBorder(Color.GRAY));
        parent.add(panel);
        panel.setLayout(new BorderLayout(0, 0));

        JLabel jlb = new JLabel(UIEnv.getRsb().getString("onlinedevices")); // Online devices
        jlb.setHorizontalAlignment(SwingConstants.CENTER);
        jlb.setFont(UIEnv.getFont().deriveFont(18f));
        panel.add(jlb, BorderLayout.WEST);

        devicesOnline = new JTextField();
        devicesOnline.setOpaque(false);
        devicesOnline.setHorizontalAlignment(SwingConstants.CENTER);
        devicesOnline.setFont(UIEnv.getFont().deriveFont(18f));
        devicesOnline.setEditable(false);
        panel.add(devicesOnline, BorderLayout.CENTER);
        devicesOnline.setColumns(10);
    }

    /**
     * Clock strip at the top of the dashboard. textFieldTime shows the clock text plus its
     * frequency offset in ppm, set by updateDashboardData.
     */
    private void createTimeInfoPanel(JPanel parent) {
        JPanel timePanel = new JPanel();
        timePanel.setOpaque(false);
        timePanel.setBorder(new LineBorder(Color.GRAY));
        parent.add(timePanel, BorderLayout.NORTH);
        timePanel.setLayout(new BorderLayout(0, 0));

        JLabel timeLabel = new JLabel(UIEnv.getRsb().getString("currenttime")); // Current Time
        timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Uses the label's own default font at 18 points, unlike the other rows, which derive from
        // UIEnv.getFont().
        timeLabel.setFont(timeLabel.getFont().deriveFont(18f));
        timePanel.add(timeLabel, BorderLayout.WEST);

        textFieldTime = new JTextField();
        textFieldTime.setOpaque(false);
        textFieldTime.setHorizontalAlignment(SwingConstants.CENTER);
        textFieldTime.setFont(textFieldTime.getFont().deriveFont(18f));
        textFieldTime.setEditable(false);
        textFieldTime.setColumns(10);
        timePanel.add(textFieldTime, BorderLayout.CENTER);
    }
    /**
     * Remote-lines tab: an address field with add and reconnect-all buttons on top, and a scroll
     * pane of per-line panels below that the line refresh task fills.
     */
    private void createRemoteLinesPanel(KLALBController kc) {
        JPanel linesPanel = new JPanel();
        linesPanel.setOpaque(false);

        // Set icon
        Icon icon = createIcon("/assets/ethnet.png", 15, 15);
        tabbedPane.addTab(UIEnv.getRsb().getString("remotelines"), icon, linesPanel, null, false);
        linesPanel.setLayout(new BorderLayout());

        ysp = new YScrollPane(1005);
        ysp.setOpaque(false);
        JPanel wv = ysp.getView();
        linesPanel.add(ysp, BorderLayout.CENTER);

        // Only componentMoved does anything: whenever the view moves, for example when it is
        // scrolled, the whole frame is repainted rather than just the view.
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

        JPanel addLinePanel = new JPanel();
        addLinePanel.setOpaque(false);
        linesPanel.add(addLinePanel, BorderLayout.NORTH);
        addLinePanel.setLayout(new BorderLayout(0, 0));

        textField = new JTextField();
        addLinePanel.add(textField, BorderLayout.CENTER);
        textField.setColumns(10);
        textField.setToolTipText(UIEnv.getRsb().getString("lineaddressport"));

        JButton btnAddLine = new JButton(UIEnv.getRsb().getString("addline"));
        btnAddLine.addActionListener(e -> {
            try {
                // The address is parsed on the event thread, so a format error shows a dialog at
                // once. Only a valid address reaches the worker thread.
                MultipurposeSocketAddress mpsa = new MultipurposeSocketAddress(textField.getText());
                // addRemoteLines runs on its own thread so the event thread is not blocked. Errors
                // in that thread are not caught here, and the new line's panel appears only when
                // the refresh task next finds it in kc.getLines().
                Thread t = new Thread(() -> {
                    kc.addRemoteLines(mpsa);
                });
                t.start();
            }catch (RuntimeException ex){
                JOptionPane.showMessageDialog(this,"Input format error","Error",
                        JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        });
        addLinePanel.add(btnAddLine, BorderLayout.EAST);

        // Add a button to reconnect all lines
        JButton btnReconnect = new JButton(UIEnv.getRsb().getString("reconnectall"));
        btnReconnect.addActionListener(e -> {
            // Runs directly on the event thread, unlike adding a line.
            kc.reconnectImmediately();
        });
        addLinePanel.add(btnReconnect, BorderLayout.WEST);

        textField.addKeyListener(createEnterKeyListener(btnAddLine));
    }

    /**
     * Settings tab: addSettingItems fills the scroll pane's view, and a save button at the bottom
     * runs saveConfig.
     */
    private void createSettingsPanel() {
        // Add settings panel
        yspc = new YScrollPane(1005);
        yspc.setOpaque(false);
        JPanel configsPanel = new JPanel();
        configsPanel.setLayout(new BorderLayout(0,0));
        configsPanel.add(yspc);

        addSettingItems(yspc);

        JButton btnSave = new JButton(UIEnv.getRsb().getString("savesettings"));
        btnSave.addActionListener(e->{
            saveConfig();
        });
        // The button is added to the scroll pane itself with BorderLayout.SOUTH, so it stays below
        // the scrolled rows instead of scrolling with them.
        yspc.add(btnSave,BorderLayout.SOUTH);

        Icon icon = createIcon("/assets/settings.png", 15, 15);
        tabbedPane.addTab(UIEnv.getRsb().getString("settings"), icon, configsPanel, null,false);
        configsPanel.setOpaque(false);
    }

    /**
     * A single menu with the show-offline toggle, which the line refresh task reads.
     */
    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        getContentPane().add(menuBar, BorderLayout.NORTH);

        JMenu menu = new JMenu(UIEnv.getRsb().getString("monitor"));
        menuBar.add(menu);

        showoffline = new JCheckBoxMenuItem(UIEnv.getRsb().getString("showofflines"));
        menu.add(showoffline);
    }

    /**
     * The popup's "open" item and the icon's own action both make the window visible again. "exit"
     * calls close().
     */
    private void initSystemTray() {
        if(SystemTray.isSupported())
        {
            st = SystemTray.getSystemTray();
            ti = new TrayIcon(UIEnv.getIcon());
            ti.setImageAutoSize(true);
            PopupMenu jpm = new PopupMenu();
            MenuItem mix = new MenuItem("open");
            mix.addActionListener(e->{
                setVisible(true);
            });
            jpm.add(mix);
            MenuItem mi = new MenuItem("exit");
            mi.addActionListener((e)->{
                close();
            });
            jpm.add(mi);
            ti.setPopupMenu(jpm);
            // If adding the icon fails, the error is printed, the window keeps working without a
            // tray icon, and close() still calls remove on it.
            try {
                st.add(ti);
            } catch (AWTException e1) {
                e1.printStackTrace();
            }
            ti.addActionListener((x)->{
                setVisible(true);
            });
        }
    }

    /**
     * Timer t runs the line refresh and the graph layout tasks, so those two never overlap; t2
     * runs the dashboard task. Each Timer runs its tasks one after another on a single thread.
     */
    private Timer t,t2,t3;
    private TimerTask tsk,tsk2,tsk3,tsk4,tsk5;

    private void initTimers(KLALBController kc)
    {
        // All timers are created as daemon threads, so they do not keep the JVM running once other
        // threads end.
        t3 = new Timer("监视器刷新线程",true);
        t2 = new Timer("仪表盘刷新线程",true);
        t = new Timer("状态刷新线程",true);
        createRefreshTask(kc, ysp);
    }

    //UI Helper methods
    private Icon createIcon(String path, int width, int height) {
        try {
            Image img = ImageIO.read(KLALBStateGUI3.class.getResourceAsStream(path));
            return new ImageIcon(img.getScaledInstance(width, height, Image.SCALE_SMOOTH));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //Event helper methods
    private KeyListener createEnterKeyListener(JButton button) {
        return new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode()==KeyEvent.VK_ENTER)
                    button.doClick();
            }
        };
    }
    /**
     * Drag-to-pan. origin is the press point in graph coordinates. A drag scrolls the viewport by
     * origin minus the current point, so dragging 10 px right scrolls the view 10 px left and the
     * content follows the pointer.
     */
    private void initEventListeners(KLALBController kc,JScrollPane jsp) {

        MouseAdapter ma = new MouseAdapter() {

            private Point origin;

            @Override
            public void mousePressed(MouseEvent e) {
                // origin is not updated while dragging. Mouse coordinates are relative to the
                // graph, so once the view has scrolled the pointer is back over the press point
                // and the next delta starts from there.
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

        // It must be registered as both a mouse listener and a motion listener: presses and drags
        // arrive through separate listener types.
        graph.addMouseListener(ma);
        graph.addMouseMotionListener(ma);

    }

    /**
     * Rows appear in the order they are added, each 1000 px wide. Heading rows are plain
     * SettingItems in bold 20 pt, and each input row's component is kept in a field for loadConfig
     * and saveConfig.
     */
    private void addSettingItems(YScrollPane settings){

        SettingItem siui = new SettingItem(UIEnv.getRsb().getString("uisettings"),
                UIEnv.getFont().deriveFont(20f).deriveFont(Font.BOLD),1000,30);
        settings.getView().add(siui);

        ComboSettingItem lang = new ComboSettingItem(UIEnv.getRsb().getString("language"),1000,30);
        comboLang = lang.getComboBox();
        // The combo holds Language constants. saveConfig stores the selected constant's name() and
        // loadConfig maps it back with Language.valueOf.
        comboLang.addItem(Language.EN_US);
        comboLang.addItem(Language.ZH_CN);
        settings.getView().add(lang);
        settings.updateScrool();

        CheckBoxSettingItem noguic = new CheckBoxSettingItem(UIEnv.getRsb().getString("nogui"),1000,30);
        nogui = noguic.getCheckBox();
        settings.getView().add(noguic);

        SettingItem si = new SettingItem(UIEnv.getRsb().getString("virtualnetsettings"),
                UIEnv.getFont().deriveFont(20f).deriveFont(Font.BOLD),1000,30);
        settings.getView().add(si);

        TextButtonSettingItem addr6 = new TextButtonSettingItem(UIEnv.getRsb().getString("ipv6addr"),1000,30);
        addr6.getButton().setText(UIEnv.getRsb().getString("random"));
        addr6.getButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Fills the field with a random address from KLALBUtils. Nothing is saved until
                // the save button is pressed.
                addr6.getTextField().setText(KLALBUtils.randomKLALBIPv6Address().toString());
            }});
        addressFieldSet = addr6.getTextField();
        settings.getView().add(addr6);

        TextAreaSettingItem dns = new TextAreaSettingItem(UIEnv.getRsb().getString("dnsserver"),1000,150);
        dnsAreaSet = dns.getTextArea();
        settings.getView().add(dns);

        TextSettingItem asn = new TextSettingItem(UIEnv.getRsb().getString("asnumber"),1000,30);
        asnFieldSet = asn.getTextField();
        settings.getView().add(asn);

        TextSettingItem tunName = new TextSettingItem(UIEnv.getRsb().getString("tunname"),1000,30);
        tunDeviceName = tunName.getTextField();
        settings.getView().add(tunName);

        SettingItem six = new SettingItem(UIEnv.getRsb().getString("linksettings"),
                UIEnv.getFont().deriveFont(20f).deriveFont(Font.BOLD),1000,30);
        settings.getView().add(six);

        TextSettingItem tcpl = new TextSettingItem(UIEnv.getRsb().getString("tcplistening"),1000,30);
        tcpListeningSet = tcpl.getTextField();
        settings.getView().add(tcpl);

        TextSettingItem udpl = new TextSettingItem(UIEnv.getRsb().getString("udplistening"),1000,30);
        udpListeningSet = udpl.getTextField();
        settings.getView().add(udpl);

        TextAreaSettingItem olinet = new TextAreaSettingItem(UIEnv.getRsb().getString("openlinetable"),1000,150);
        openLineTabelSet = olinet.getTextArea();
        settings.getView().add(olinet);

        TextAreaSettingItem clinet = new TextAreaSettingItem(UIEnv.getRsb().getString("autoconnectlinetable"),1000,150);
        connectLineTabelSet = clinet.getTextArea();
        settings.getView().add(clinet);

        nilsimdl = new XDefaultListModel<>();
        // The list row edits nilsimdl directly, and saveConfig reads the names from it.
        NetworkInterfaceListSettingItem nilsi = new NetworkInterfaceListSettingItem(
                UIEnv.getRsb().getString("networkinterfaceexcept"),1000,150,nilsimdl);
        settings.getView().add(nilsi);

        linkConnectionsCount = new SliderSettingItem(UIEnv.getRsb().getString("linkconnectionscount"),1000,30);
        // Limits the range to 1 to 10 connections with a default of 1. The maximum is set before
        // the value and the minimum last.
        linkConnectionsCount.getSlider().setMaximum(10);
        linkConnectionsCount.getSlider().setValue(1);
        linkConnectionsCount.getSlider().setMinimum(1);
        settings.getView().add(linkConnectionsCount);

        ChangeListener cons = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int val = linkConnectionsCount.getSlider().getValue();
                linkConnectionsCount.getLabelx().setText(Integer.toString(val));
            }
        };
        // Called once by hand so the label shows the starting value before the slider first
        // changes. None of these listeners reads the event, so null is accepted.
        cons.stateChanged(null);
        linkConnectionsCount.getSlider().addChangeListener(cons);

        SettingItem hit = new SettingItem(UIEnv.getRsb().getString("timesyncsettings"),
                UIEnv.getFont().deriveFont(20f).deriveFont(Font.BOLD),1000,30);
        settings.getView().add(hit);

        TextAreaSettingItem ntps = new TextAreaSettingItem(UIEnv.getRsb().getString("ntpservers"),1000,150);
        ntpServerSet = ntps.getTextArea();
        settings.getView().add(ntps);

        SettingItem shi = new SettingItem(UIEnv.getRsb().getString("securitysettings"),
                UIEnv.getFont().deriveFont(20f).deriveFont(Font.BOLD),1000,30);
        settings.getView().add(shi);

        CheckBoxSettingItem denyQueryc = new CheckBoxSettingItem(UIEnv.getRsb().getString("denyaddrquery"),1000,30);
        denyQuery = denyQueryc.getCheckBox();
        settings.getView().add(denyQueryc);

        CheckBoxSettingItem denyBroadcastc = new CheckBoxSettingItem(UIEnv.getRsb().getString("denyaddrbroadcast"),1000,30);
        denyBroadcast = denyBroadcastc.getCheckBox();
        settings.getView().add(denyBroadcastc);

        SettingItem pshi = new SettingItem(UIEnv.getRsb().getString("performancesettings"),
                UIEnv.getFont().deriveFont(20f).deriveFont(Font.BOLD),1000,30);
        settings.getView().add(pshi);

        performanceStrategy = new ComboSettingItem(UIEnv.getRsb().getString("performancestrategy"),1000,30);
        comboPerformance = performanceStrategy.getComboBox();
        // Two fixed strategy choices, "1" and "2". saveConfig and loadConfig do not read or write
        // this combo.
        comboPerformance.addItem("1");
        comboPerformance.addItem("2");
        settings.getView().add(performanceStrategy);

        SettingItem hi = new SettingItem(UIEnv.getRsb().getString("advancedsettings"),
                UIEnv.getFont().deriveFont(20f).deriveFont(Font.BOLD),1000,30);
        settings.getView().add(hi);

        // Position 0 to 100, default 10. The label shows position / 10, so 10 shows "1.00", and
        // saveConfig stores position × 100000, so 10 becomes 1000000.
        nagleDelayTime = new SliderSettingItem(UIEnv.getRsb().getString("transmitnagledelaytime"),1000,30);
        nagleDelayTime.getSlider().setMaximum(100);
        nagleDelayTime.getSlider().setValue(10);
        settings.getView().add(nagleDelayTime);

        ChangeListener clhs = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int val = nagleDelayTime.getSlider().getValue();
                nagleDelayTime.getLabelx().setText(String.format("%.2f",val/10.0));
            }
        };
        clhs.stateChanged(null);
        nagleDelayTime.getSlider().addChangeListener(clhs);


        // Same mapping as the transmit delay slider: 0 to 100, label position / 10, stored as
        // position × 100000.
        linkNagleDelayTime = new SliderSettingItem(UIEnv.getRsb().getString("linknagledelaytime"),1000,30);
        linkNagleDelayTime.getSlider().setMaximum(100);
        linkNagleDelayTime.getSlider().setValue(10);
        settings.getView().add(linkNagleDelayTime);

        ChangeListener clhse = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int val = linkNagleDelayTime.getSlider().getValue();
                linkNagleDelayTime.getLabelx().setText(String.format("%.2f",val/10.0));
            }
        };
        clhse.stateChanged(null);
        linkNagleDelayTime.getSlider().addChangeListener(clhse);

        congestions = new ComboSettingItem(UIEnv.getRsb().getString("congresscontrolalgorithm"),1000,30);
        comboCongestion = congestions.getComboBox();
        // The item strings themselves are what saveConfig stores and loadConfig selects. A stored
        // name matching neither item does not select anything.
        comboCongestion.addItem("BBR");
        comboCongestion.addItem("Vegas2");
        settings.getView().add(congestions);

        settings.updateScrool();

        // Position 0 to 1000, shown and saved as 1 + position/1000. The default 200 gives 1.200.
        burstLimit = new SliderSettingItem(UIEnv.getRsb().getString("burstlimit"),1000,30);
        burstLimit.getSlider().setMaximum(1000);
        burstLimit.getSlider().setValue(200);
        settings.getView().add(burstLimit);

        // Both delay bounds range 0 to 300 and map to 1 + position/1000. The defaults give 1.200
        // for the upper bound and 1.150 for the lower.
        delayHbound = new SliderSettingItem(UIEnv.getRsb().getString("delayupperbound"),1000,30);
        delayHbound.getSlider().setMaximum(300);
        delayHbound.getSlider().setValue(200);
        settings.getView().add(delayHbound);

        delayLbound = new SliderSettingItem(UIEnv.getRsb().getString("delaylowerbound"),1000,30);
        delayLbound.getSlider().setMaximum(300);
        delayLbound.getSlider().setValue(150);
        settings.getView().add(delayLbound);

        ChangeListener clb = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int val = burstLimit.getSlider().getValue();
                burstLimit.getLabelx().setText(String.format("%.3f",1+(val/1000.0)));
            }
        };
        clb.stateChanged(null);
        burstLimit.getSlider().addChangeListener(clb);


        // Keep the upper bound from dropping below the lower bound
        ChangeListener clh = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int val = delayHbound.getSlider().getValue();
                // Lowering the upper bound below the lower one drags the lower slider down with
                // it. That slider's own listener then sees no conflict, so the two listeners do
                // not call each other in a loop.
                if(val < delayLbound.getSlider().getValue()){
                    delayLbound.getSlider().setValue(val);
                }
                delayHbound.getLabelx().setText(String.format("%.3f",1+(val/1000.0)));
            }
        };
        clh.stateChanged(null);
        delayHbound.getSlider().addChangeListener(clh);

        ChangeListener cll = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int val = delayLbound.getSlider().getValue();
                // The mirror case. With the upper bound at 200, dragging the lower one to 250
                // raises the upper bound to 250, and both labels show 1.250.
                if(val > delayHbound.getSlider().getValue()){
                    delayHbound.getSlider().setValue(val);
                }
                delayLbound.getLabelx().setText(String.format("%.3f",1+(val/1000.0)));
            }
        };
        cll.stateChanged(null);
        delayLbound.getSlider().addChangeListener(cll);
    }


    /**
     * Writes the form into every controller item of config, checking the fields in a fixed order.
     * The first invalid field shows a warning and returns. Fields already written stay changed in
     * config, but the consumer is not called.
     */
    private void saveConfig(){

        //Check config
        if(config == null){
            // Without a loaded config, a new one with a single controller item is created so the
            // loop below has something to fill.
            config = new KLALBConfig();
            config.add(new KLALBControllerConfigItem("KLALBController"));
        }
        //save Settings
        for(KLALBConfigItem item : config){

            if(item instanceof KLALBControllerConfigItem){
                KLALBControllerConfigItem kck = (KLALBControllerConfigItem) item;
                // The combo always holds a Language, since only Language constants are added to
                // it.
                kck.setLanguage(((Language)comboLang.getSelectedItem()).name());
                kck.setNogui(nogui.isSelected());
                String ttext = addressFieldSet.getText().trim();
                if(ttext.equals("")){
                    kck.setVirtualAddress(null);
                }else{
                    try {
                        // The text is stored as getHostAddress(), so any resolvable form,
                        // including a host name, is saved as a numeric address.
                        kck.setVirtualAddress(Inet6Address.getByName(ttext).getHostAddress());
                    } catch (UnknownHostException e1) {
                        e1.printStackTrace();
                        JOptionPane.showMessageDialog(this,UIEnv.getRsb().getString("invaildipv6addr"),
                                UIEnv.getRsb().getString("warning"),JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                {
                    // One DNS server per line. Surrounding spaces are trimmed, blank lines are
                    // skipped, and the first line that cannot be resolved stops the save.
                    String[] dnsLines = dnsAreaSet.getText().split("\n");
                    List<InetAddress> iaddr = new ArrayList<>();
                    boolean show = true;
                    for (String line : dnsLines) {
                        try {
                            line = line.trim();
                            if (line.isEmpty())
                                continue;
                            iaddr.add(Inet6Address.getByName(line));
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                            if (show) {
                                show = false;
                                JOptionPane.showMessageDialog(this, UIEnv.getRsb().getString("invailddnsserver"),
                                        UIEnv.getRsb().getString("warning"), JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                        }
                    }
                    kck.setDNS(iaddr);
                }
                // The text is not trimmed, so only an exactly empty field clears the ASN. Text
                // with spaces around the number fails Long.parseLong and stops the save.
                String asntext = asnFieldSet.getText();
                if(asntext.equals("")){
                    kck.setVirtualASN(null);
                }else{
                    try{
                        kck.setVirtualASN(Long.parseLong(asntext));
                    }
                    catch(NumberFormatException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(this,UIEnv.getRsb().getString("invaildasnumber"),
                                UIEnv.getRsb().getString("warning"),JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                String tunNameText = tunDeviceName.getText();
                // An empty name stores null; any other text is stored as typed.
                if(tunNameText.equals("")){
                    kck.setTUNName(null);
                }else{
                    kck.setTUNName(tunNameText);
                }
                // Empty clears the listen address. Otherwise a RuntimeException from the
                // MultipurposeSocketAddress constructor is treated as invalid input.
                String tcptext = tcpListeningSet.getText();
                if(tcptext.equals("")){
                    kck.setTCPListen(null);
                }else{
                    try{
                        kck.setTCPListen(new MultipurposeSocketAddress(tcptext));
                    }catch (RuntimeException e){
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(this,UIEnv.getRsb().getString("invaildtcplisten"),
                                UIEnv.getRsb().getString("warning"),JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                String udptext = udpListeningSet.getText();
                if(udptext.equals("")){
                    kck.setUDPListen(null);
                }else{
                    try{
                        kck.setUDPListen(new MultipurposeSocketAddress(udptext));
                    }catch (RuntimeException e){
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(this,UIEnv.getRsb().getString("invaildudplisten"),
                                UIEnv.getRsb().getString("warning"),JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                {
                    // The open line table, the connect line table and the NTP table below are
                    // parsed the same way: one MultipurposeSocketAddress per trimmed non-blank
                    // line, and the first bad line stops the save.
                    String[] openLines = openLineTabelSet.getText().split("\n");
                    List<MultipurposeSocketAddress> iaddr = new ArrayList<>();
                    boolean show = true;
                    for (String line : openLines) {
                        try {
                            line = line.trim();
                            if (line.isEmpty())
                                continue;
                            iaddr.add(new MultipurposeSocketAddress(line));
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            if (show) {
                                show = false;
                                JOptionPane.showMessageDialog(this, UIEnv.getRsb().getString("invaildopenlinetable"),
                                        UIEnv.getRsb().getString("warning"), JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                        }
                    }
                    kck.setLineTable(iaddr);
                }
                {
                    String[] connectLines = connectLineTabelSet.getText().split("\n");
                    List<MultipurposeSocketAddress> iaddr = new ArrayList<>();
                    boolean show = true;
                    for (String line : connectLines) {
                        try {
                            line = line.trim();
                            if (line.isEmpty())
                                continue;
                            iaddr.add(new MultipurposeSocketAddress(line));
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            if (show) {
                                show = false;
                                JOptionPane.showMessageDialog(this, UIEnv.getRsb().getString("invaildconnectlinetable"),
                                        UIEnv.getRsb().getString("warning"), JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                        }
                    }
                    kck.setConnectLineTable(iaddr);
                }
                {
                    String[] ntpLines = ntpServerSet.getText().split("\n");
                    List<MultipurposeSocketAddress> iaddr = new ArrayList<>();
                    boolean show = true;
                    for (String line : ntpLines) {
                        try {
                            line = line.trim();
                            if (line.isEmpty())
                                continue;
                            iaddr.add(new MultipurposeSocketAddress(line));
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            if (show) {
                                show = false;
                                JOptionPane.showMessageDialog(this, UIEnv.getRsb().getString("invaildntpservertable"),
                                        UIEnv.getRsb().getString("warning"), JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                        }
                    }
                    kck.setNtpServerTable(iaddr);
                }
                {
                    // Only interface names are stored, in list order.
                    List<String> nie = new ArrayList<>();
                    for(int i = 0;i<nilsimdl.getSize();i++){
                        nie.add(nilsimdl.getElementAt(i).getName());
                    }
                    kck.setNetworkInterfaceExcepts(nie);
                }

                kck.setLinkConnectionsCount(linkConnectionsCount.getSlider().getValue());

                kck.setDenyLineTableQuery(denyQuery.isSelected());

                kck.setDenyLineTableBroadcast(denyBroadcast.isSelected());

                // Reads the same combo that comboCongestion refers to.
                kck.setCongestionAlgorithm((String) congestions.getComboBox().getSelectedItem());

                // Inverse of the label mapping: position 200 is saved as 1.2. Both delay bounds
                // below use the same mapping.
                kck.setBurstLimit(1+(burstLimit.getSlider().getValue()/1000.0));

                kck.setDelayUpperBound(1+(delayHbound.getSlider().getValue()/1000.0));

                kck.setDelayLowerBound(1+(delayLbound.getSlider().getValue()/1000.0));

                // The 100000L literal makes this a long multiplication, so position 10 is stored
                // as 1000000.
                kck.setNagleDelayTime(nagleDelayTime.getSlider().getValue()*100000L);

                kck.setLinkNagleDelayTime(linkNagleDelayTime.getSlider().getValue()*100000L);
            }
        }

        // With no consumer set, the values stay only in the in-memory config and no success
        // message is shown.
        if(saveComsumer != null){
            saveComsumer.accept(config);
            JOptionPane.showMessageDialog(this,UIEnv.getRsb().getString("saveconfigsuccess"));
        }
    }

    /**
     * One numeric address per line, each followed by a newline. A null list gives an empty string.
     */
    private String listToStr(List<InetAddress> list){
        StringBuilder sbdr = new StringBuilder();
        if(list != null){
            for(InetAddress addr:list){
                sbdr.append(addr.getHostAddress());
                sbdr.append('\n');
            }
        }
        return sbdr.toString();
    }

    /**
     * Same layout using each element's toString(), for lists that are not InetAddress lists.
     */
    private String listToStr2(List<?> list){
        StringBuilder sbdr = new StringBuilder();
        if(list != null){
            for(Object obj:list){
                sbdr.append(obj);
                sbdr.append('\n');
            }
        }
        return sbdr.toString();
    }

    /**
     * Schedules the line refresh, dashboard and graph layout tasks. Any earlier task in the same
     * field is cancelled first, so a repeated call does not run a task twice. The ysp parameter
     * hides the field of the same name.
     */
    private void createRefreshTask(KLALBController kc,YScrollPane ysp){
        //refresh remote peers
        if(tsk != null)
            tsk.cancel();
        tsk = new TimerTask(){

            @Override
            public void run() {
                // The whole refresh runs inside invokeLater, so the timer thread only queues it
                // and the component changes happen on the event thread.
                SwingUtilities.invokeLater(() -> {
                // First pass: for each KLALBRemoteLink, find the TPanel2 showing it and set its
                // visibility, or add a new panel if none exists. A line with state 0 stays hidden
                // unless show-offline is checked.
                for(Object obj : kc.getLines().toArray()) {
                    IPv6NetworkLink link = (IPv6NetworkLink) obj;
                    if(link instanceof KLALBRemoteLink) {
                        KLALBRemoteLink ent = (KLALBRemoteLink) link;
                        Component[] children = ysp.getView().getComponents();
                        boolean found = false;
                        // Linear search over all child panels, matching by the panel's tunnel with
                        // equals, so each line costs one scan of the view.
                        for(Component tp : children){
                            if(tp instanceof TPanel2){
                                if(((TPanel2) tp).getTunnel().equals(ent)){
                                    tp.setVisible(showoffline.isSelected() || ent.getState() != 0);
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if(!found){
                            TPanel2 tp = new TPanel2(ent,kc);
                            tp.setVisible(showoffline.isSelected() || ent.getState() != 0);
                            ysp.getView().add(tp);
                        }
                    }
                }

                // Second pass: visible panels of lines still in the controller update their
                // traffic, and panels whose line is gone are removed. A RuntimeException from one
                // panel is printed and the loop moves on.
                Component[] children = ysp.getView().getComponents();
                for(Component tp : children){
                    if(tp instanceof TPanel2){
                        if(kc.getLines().contains(((TPanel2) tp).getTunnel())) {
                            try {
                                if(tp.isVisible())
                                    ((TPanel2) tp).updateTraffic();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }else{
                            ysp.getView().remove(tp);
                        }
                    }
                }

                // Recomputes the scroll extent after panels have been added, removed or hidden.
                ysp.updateScrool();
                });
            }};
        // First run after 1 s, then every second at a fixed rate.
        t.scheduleAtFixedRate(tsk, 1000, 1000);


        //Refresh dashboard data
        if(tsk2 != null)
            tsk2.cancel();
        tsk2 = new TimerTask(){

            @Override
            public void run() {
                // Runs every 100 ms, and only while the window is visible. updateDashboardData
                // therefore runs on the timer thread, not inside invokeLater.
                if(isVisible()) {
                    updateDashboardData(kc);
                }
            }};
        t2.scheduleAtFixedRate(tsk2, 100, 100);


        //Refresh graph layout
        if(tsk5 != null)
            tsk5.cancel();
        tsk5 = new TimerTask(){

            @Override
            public void run() {
                if(isVisible()) {
                    // Reloads the nodes, then calls runPhy 100 times per tick before repainting.
                    // It shares timer t with the line refresh, so the two never run at the same
                    // time.
                    graph.loadNodes();

                    for(int i = 0;i<100;i++)
                        graph.runPhy();
                    graph.repaint();
                    graph.revalidate();
                }
            }};
        t.scheduleAtFixedRate(tsk5, 1000, 1000);
    }

    /**
     * Each needle is the reading as a percentage of its maximum, averaged as old × 0.98 + new ×
     * 0.02 and capped at 101. From 0, a steady 50 reaches 1.0 after one tick and about 25 after 34
     * ticks, roughly 3.4 s at 100 ms.
     */
    private void updateDashboardData(KLALBController kc){
        double outload = (kc.getLinkMonitor().getOutSpeed()*100D)/kc.getLinkMonitor().getOutSpeedMax();
        // A zero maximum makes the ratio infinite or NaN. The update is then skipped and the
        // needle and label keep their last values.
        if(Double.isFinite(outload)){
            upSpeedText.setLabel(KLALBUtils.convertIBUint(kc.getLinkMonitor().getOutSpeed())+"/s");
            // The cap of 101 lets the needle go just past full scale when the reading exceeds the
            // maximum, but no further.
            upSpeed.setValue(Math.min(upSpeed.getValue().doubleValue()*0.98+outload*0.02,101));
        }
        double inload = (kc.getLinkMonitor().getInSpeed()*100D)/kc.getLinkMonitor().getInSpeedMax();
        if(Double.isFinite(inload)){
            downSpeedText.setLabel(KLALBUtils.convertIBUint(kc.getLinkMonitor().getInSpeed())+"/s");
            downSpeed.setValue(Math.min(downSpeed.getValue().doubleValue()*0.98+inload*0.02,101));
        }
        double outPPSload = (kc.getLinkMonitor().getOutPPS()*100D)/kc.getLinkMonitor().getOutPPSMax();
        if(Double.isFinite(outPPSload)){
            upPPSText.setLabel(KLALBUtils.convertUintDefalut(kc.getLinkMonitor().getOutPPS())+"PPS");
            upPPS.setValue(Math.min(upPPS.getValue().doubleValue()*0.98+outPPSload*0.02,101));
        }
        double inPPSload = (kc.getLinkMonitor().getInPPS()*100D)/kc.getLinkMonitor().getInPPSMax();
        if(Double.isFinite(inPPSload)){
            downPPSText.setLabel(KLALBUtils.convertUintDefalut(kc.getLinkMonitor().getInPPS())+"PPS");
            downPPS.setValue(Math.min(downPPS.getValue().doubleValue()*0.98+inPPSload*0.02,101));
        }

        // The data-monitor needles are divided by the link monitor's maxima, so both needles on a
        // dial share one scale.
        outload = (kc.getDatatMonitor().getOutSpeed()*100D)/kc.getLinkMonitor().getOutSpeedMax();
        if(Double.isFinite(outload)){
            upDataSpeed.setValue(Math.min(upDataSpeed.getValue().doubleValue()*0.98+outload*0.02,101));
        }
        inload = (kc.getDatatMonitor().getInSpeed()*100D)/kc.getLinkMonitor().getInSpeedMax();
        if(Double.isFinite(inload)){
            downDataSpeed.setValue(Math.min(downDataSpeed.getValue().doubleValue()*0.98+inload*0.02,101));
        }
        outPPSload = (kc.getDatatMonitor().getOutPPS()*100D)/kc.getLinkMonitor().getOutPPSMax();
        if(Double.isFinite(outPPSload)){
            upDataPPS.setValue(Math.min(upDataPPS.getValue().doubleValue()*0.98+outPPSload*0.02,101));
        }
        inPPSload = (kc.getDatatMonitor().getInPPS()*100D)/kc.getLinkMonitor().getInPPSMax();
        if(Double.isFinite(inPPSload)){
            downDataPPS.setValue(Math.min(downDataPPS.getValue().doubleValue()*0.98+inPPSload*0.02,101));
        }

        SRv6Router router = kc.getIpv6Router();

        if(router != null) {
            // Multiplying by 100 and dividing by 100000 puts a reading of 100000 at full scale; a
            // reading of 50000 gives 50.
            double backplaneTimev = (router.getBackplaneTime()*100D)/100000;
            if(Double.isFinite(backplaneTimev)){
                backplaneDelayText.setLabel(KLALBUtils.convertUintNanoDefalut(router.getBackplaneTime())+"s");
                backplaneDelay.setValue(Math.min(backplaneDelay.getValue().doubleValue()*0.98+backplaneTimev*0.02,101));
            }

            double backplanePPSv = (router.getBackplanePPS()*100D)/router.getBackplanePPSMax();
            if(Double.isFinite(backplanePPSv)){
                backplanePPSText.setLabel(KLALBUtils.convertUintDefalut(router.getBackplanePPS())+"PPS");
                backplanePPS.setValue(Math.min(backplanePPS.getValue().doubleValue()*0.98+backplanePPSv*0.02,101));
            }

            // The rate is scaled by 100 to a percentage, and the label shows one decimal: 0.0123
            // shows as "1.2%".
            double backplaneECNv = (router.getECNRate()*100D);
            if(Double.isFinite(backplaneECNv)){
                backplaneECNRateText.setLabel(String.format("%.1f",backplaneECNv)+"%");
                backplaneECNRate.setValue(Math.min(backplaneECNRate.getValue().doubleValue()*0.98+backplaneECNv*0.02,101));
            }

            double backplaneLossv = (router.getLossRate()*100D);
            if(Double.isFinite(backplaneLossv)){
                backplaneLossRateText.setLabel(String.format("%.1f",backplaneLossv)+"%");
                backplaneLossRate.setValue(Math.min(backplaneLossRate.getValue().doubleValue()*0.98+backplaneLossv*0.02,101));
            }
        }

        String contt = Long.toString(kc.getIpv6Router().getKlalbRouteProtol().getDevicesFound());
        // setText is skipped when the text is unchanged. The own-address field below follows the
        // same rule.
        if(!contt.equals(devicesOnline.getText())){
            devicesOnline.setText(contt);
        }

        String address = kc.getSelf().getAddress().toString();
        if(!address.equals(addressField.getText()))
            addressField.setText(address);


        HighAccuracyClock hac = kc.getClock();
        // The difference between the clock frequency and 10^9 divided by 1000 gives ppm, since 1
        // ppm of 10^9 is 1000. For example, 1000002500 gives "+2.50ppm".
        long delta = hac.getFrequency()-1000000000l;
        double ppm = delta/1000.0;

        String ppmstr = String.format("%.2f",ppm);
        // A plus sign is added only for a positive offset. A negative offset already carries its
        // minus sign from the format, and zero gets no sign.
        if(delta>0)
            ppmstr = "+"+ppmstr;
        textFieldTime.setText(hac.toString2()+" "+ppmstr+"ppm");
    }

    /**
     * Copies every controller item into the form and keeps the config, so a later save writes into
     * this same object. Setting slider values fires their change listeners, which refresh the
     * labels and keep the delay bounds in order.
     */
    public void loadConfig(KLALBConfig config) {

        this.config = config;
        for(KLALBConfigItem item : config){

            if(item instanceof KLALBControllerConfigItem){
                KLALBControllerConfigItem kck = (KLALBControllerConfigItem) item;

                String lg = kck.getLanguage();
                if(lg!=null){
                    // The stored name is mapped back to the Language constant that saveConfig
                    // saved by name().
                    Language l = Language.valueOf(lg);
                    if(l != null){
                        comboLang.setSelectedItem(l);
                    }
                }

                nogui.setSelected(kck.isNogui());

                String vaddr = kck.getVirtualAddress();
                addressFieldSet.setText(vaddr!=null?vaddr:"");

                List<InetAddress> dns = kck.getDNS();
                dnsAreaSet.setText(listToStr(dns));

                Long vasn = kck.getVirtualASN();
                asnFieldSet.setText(vasn!=null?vasn.toString():"");

                String tunname = kck.getTUNName();
                tunDeviceName.setText(tunname!=null?tunname:"");

                MultipurposeSocketAddress mpat = kck.getTCPListen();
                tcpListeningSet.setText(mpat!=null?mpat.toString():"");

                MultipurposeSocketAddress mpau = kck.getUDPListen();
                udpListeningSet.setText(mpau!=null?mpau.toString():"");

                List<MultipurposeSocketAddress> linet = kck.getLineTable();
                openLineTabelSet.setText(listToStr2(linet));

                List<MultipurposeSocketAddress> clinet = kck.getConnectLineTable();
                connectLineTabelSet.setText(listToStr2(clinet));

                List<MultipurposeSocketAddress> ntps = kck.getNtpServerTable();
                ntpServerSet.setText(listToStr2(ntps));

                List<String> strexc = kck.getNetworkInterfaceExcepts();
                nilsimdl.clear();
                if(strexc != null){
                    for(String strexci : strexc){
                        try {
                            // Names that raise SocketException or match no interface are skipped
                            // and the remaining names are still loaded.
                            NetworkInterface ni = NetworkInterface.getByName(strexci);
                            if(ni != null)
                                nilsimdl.addElement(ni);
                        } catch (SocketException e) {
                            e.printStackTrace();
                        }
                    }
                }

                int conc = kck.getLinkConnectionsCount();
                // A count of zero or less is shown as 1, the slider's minimum.
                if(conc <= 0)conc = 1;
                linkConnectionsCount.getSlider().setValue(conc);

                denyQuery.setSelected(kck.isDenyLineTableQuery());
                denyBroadcast.setSelected(kck.isDenyLineTableBroadcast());

                String con = kck.getCongestionAlgorithm();
                if(con == null){
                    congestions.getComboBox().setSelectedItem("BBR");
                }else{
                    congestions.getComboBox().setSelectedItem(con);
                }

                double ubb = kck.getBurstLimit();
                // A value of 0 counts as unset and leaves the slider where it is; otherwise 1.2
                // becomes position 200. The delay bounds below do the same.
                if(ubb != 0){
                    burstLimit.getSlider().setValue((int)Math.round((ubb-1)*1000));
                }

                // The upper bound is loaded before the lower one. A loaded lower bound above it
                // then raises the upper slider to match, through the coupling listener.
                double ub = kck.getDelayUpperBound();
                if(ub != 0){
                    delayHbound.getSlider().setValue((int)Math.round((ub-1)*1000));
                }

                double lb = kck.getDelayLowerBound();
                if(lb != 0){
                    delayLbound.getSlider().setValue((int)Math.round((lb-1)*1000));
                }

                long del = kck.getNagleDelayTime();
                // Inverse of the save mapping: 1000000 / 100000 gives position 10. The integer
                // division drops any remainder.
                nagleDelayTime.getSlider().setValue((int)(del/100000));
                long delr = kck.getLinkNagleDelayTime();
                linkNagleDelayTime.getSlider().setValue((int)(delr/100000));
            }
        }
    }

    /**
     * Receives the config after every successful save. While it is null, saving only updates the
     * in-memory config.
     */
    private Consumer<KLALBConfig> saveComsumer;

    public Consumer<KLALBConfig> getSaveComsumer() {
        return saveComsumer;
    }

    public void setSaveComsumer(Consumer<KLALBConfig> saveComsumer) {
        this.saveComsumer = saveComsumer;
    }

    public void addNodeInformationPanel(NodeInformationPanel panel){
        // Tab title is the node's address. This passes true where the fixed tabs pass false, and
        // the new tab is selected at once.
        tabbedPane.addTab(panel.getAddress().toString(), panel.getIcon(), panel, null,true);
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
    }

    /**
     * Hides the window and removes the tray icon. Only the line refresh task is cancelled here;
     * the dashboard and graph tasks check isVisible and do nothing while the window is hidden.
     */
    public void close() {
        setVisible(false);
        if(tsk!=null)
            tsk.cancel();
        if(st != null){
            st.remove(ti);
        }
    }

    /**
     * Launch the application.
     * @throws InterruptedException
     * @throws IOException
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        // Starts the window with a new controller and no loaded config or save consumer. A save
        // then builds a fresh config and shows no success message.
        KLALBStateGUI3 kcg = new KLALBStateGUI3(new KLALBController());
        kcg.setVisible(true);
    }

}
