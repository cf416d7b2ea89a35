/*
 * Swing window that runs a network performance test from a source address to a target address and
 * shows the results on dials and labels. The start button builds a Kperf from the two text fields,
 * attaches the inner reports object and starts it. A second click closes the running test. The
 * reports callbacks move the progress bar, fill the final bandwidth and PPS labels, and store the
 * latest monitor snapshot. A task on a shared timer reads that snapshot every 100 ms and eases
 * four dials toward the current load, and closing the window cancels that task.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.data.general.DefaultValueDataset;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.klalb.KLALBUtils;
import org.zenrovel.cloud.network.monitor.SpeedAndTrafficAndDelayMonitorDataImpl;
import org.zenrovel.cloud.network.perf.Kperf;
import org.zenrovel.cloud.network.perf.KperfReports;
import org.zenrovel.ui.XFrame;

public class KperfGUI extends XFrame {
	/**
	 * Static, so one timer thread serves every window; each window schedules its own task on it,
	 * and cancelling a task does not stop the shared timer.
	 */
	private static Timer tmr = new Timer();
	/**
	 * Callback sink handed to each Kperf, and the only path by which test progress and results
	 * reach the widgets.
	 */
	private class KperfReportsImpl implements KperfReports{
		@Override
		public void testProcess(double process) {
			// The progress value is a fraction scaled to the bar's default 0–100 range, and the
			// cast truncates, so 0.379 shows as 37.
			progressBar.setValue((int) (process*100));
		}

		@Override
		public void testFinish() {
			// Closing and clearing the runner lets the next click start a fresh test, and
			// updateButton then switches the button back to its start state.
			if(kperf != null) {
				kperf.close();
				kperf = null;
			}
			updateButton();
		}

		@Override
		public void updateDial(SpeedAndTrafficAndDelayMonitorDataImpl mdt) {
			// Only the snapshot reference is stored here, so dial refreshes follow the timer's 100
			// ms pace rather than the rate of these callbacks.
			monitor = mdt;
		}

		@Override
		public void uploadSpeedFinish(long uploadSpeed) {
			upSpeedLabel.setBandwidth(uploadSpeed);
		}

		@Override
		public void downloadSpeedFinish(long downloadSpeed) {
			downSpeedLabel.setBandwidth(downloadSpeed);
		}

		@Override
		public void uploadPPSFinish(long uploadPPS) {
			upPPSLabel.setText(KLALBUtils.convertUintDefalut(uploadPPS)+"PPS");
		}

		@Override
		public void downloadPPSFinish(long downloadPPS) {
			downPPSLabel.setText(KLALBUtils.convertUintDefalut(downloadPPS)+"PPS");
		}

		@Override
		public void uploadDelayFinish(long uploadDelay) {
			
		}

		@Override
		public void downloadDelayFinish(long downloadDelay) {
			
		}
	}
	/**
	 * One reports instance is reused for every Kperf started from this window.
	 */
	private KperfReports reports = new KperfReportsImpl();
	/**
	 * Acts as the running-state flag: null means no test is active, and both the button handler
	 * and testFinish test and reset it.
	 */
	private Kperf kperf;
	private JTextField targetAddressField;
	private JButton startButton;
	private JProgressBar progressBar;
	private DefaultValueDataset upSpeed;
	private DefaultValueDataset upDataSpeed;
	private DialTextAnnotation upSpeedText;
	private DefaultValueDataset downSpeed;
	private DefaultValueDataset downDataSpeed;
	private DialTextAnnotation downSpeedText;
	private JTextField sourceAddressField;
	/**
	 * Stays null until the first updateDial call, and until then the timer task skips all dial
	 * updates.
	 */
	private SpeedAndTrafficAndDelayMonitorDataImpl monitor;
	private DefaultValueDataset upPPS;
	private DefaultValueDataset upDataPPS;
	private DialTextAnnotation upPPSText;
	private DefaultValueDataset downPPS;
	private DefaultValueDataset downDataPPS;
	private DialTextAnnotation downPPSText;
	private TimerTask tsk;
	private Image icon2;
	private Image icon3;
	private DoubleBandwidthLabel upSpeedLabel;
	private DoubleBandwidthLabel downSpeedLabel;
	private JLabel upPPSLabel;
	private JLabel downPPSLabel;
	/**
	 * Passing null to setLocationRelativeTo centres the window on the screen.
	 */
	public KperfGUI() {
		this(null);
	}
	public KperfGUI(Component comp) {
		// The window icon is optional; if loading failed, the default icon is kept.
		Image img = getIcon3();
		if(img!=null)
			setIconImage(img);
		setTitleColor(UIEnv.getDefaultTitleColor());
		getContentPane().setBackground(UIEnv.getDefaultBackgroundColor());
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(0,0));
			targetAddressField = new JTextField();
			panel.add(targetAddressField);
			targetAddressField.setColumns(10);
			startButton = new JButton(UIEnv.getRsb().getString("starttest"));
			startButton.setForeground(Color.GREEN);
			startButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// With no test running, a click parses both fields and starts a new test. Any
					// RuntimeException from parsing or starting is printed and shown as an
					// invalid-input warning.
					if(kperf == null) {
						try {
							String tar = targetAddressField.getText();
							MultipurposeSocketAddress msa = new MultipurposeSocketAddress(tar);
							String sour = sourceAddressField.getText();
							MultipurposeSocketAddress msas = new MultipurposeSocketAddress(sour);
							kperf = new Kperf(msa,msas);
							kperf.setReports(reports);
							kperf.startPerfing();
						}catch(RuntimeException ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(KperfGUI.this,UIEnv.getRsb().getString("invaildinput"),UIEnv.getRsb().getString("warning"),JOptionPane.WARNING_MESSAGE);
						}
					}else {
						// With a test running, the same button stops it.
						kperf.close();
						kperf = null;
					}
					// Runs on both branches so the button text and colour always match the current
					// kperf state.
					updateButton();
				}
			});
			// The string constraints used throughout equal the BorderLayout region names, so
			// "East" is BorderLayout.EAST.
			panel.add(startButton,"East");
			JPanel centerPanel = new JPanel();
			centerPanel.setOpaque(false);
			getContentPane().add(centerPanel, "Center");
			centerPanel.setLayout(new BorderLayout(0, 0));
				JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
				centerPanel.add(tabbedPane, "Center");
					JPanel bandwidthPanel = new JPanel();
					bandwidthPanel.setOpaque(false);
					tabbedPane.addTab(UIEnv.getRsb().getString("bandwidth"), null,bandwidthPanel , null);
					// Four rows in order: upload speed, download speed, upload PPS, download PPS.
					// Each row puts a live dial on the West side and the final-result label on the
					// East side.
					bandwidthPanel.setLayout(new GridLayout(4, 1, 0, 0));
						JPanel upSpeedPanel = new JPanel();
						bandwidthPanel.add(upSpeedPanel);
						upSpeedPanel.setLayout(new BorderLayout(0, 0));
							upSpeedLabel = new DoubleBandwidthLabel("? ? ?");
							upSpeedLabel.setLabelForeground(Color.RED);
							upSpeedLabel.setFont(new Font("微软雅黑", Font.PLAIN, 23));
							upSpeedPanel.add(upSpeedLabel, "East");
						JPanel downSpeedPanel = new JPanel();
						bandwidthPanel.add(downSpeedPanel);
						downSpeedPanel.setLayout(new BorderLayout(0, 0));
							downSpeedLabel = new DoubleBandwidthLabel("? ? ?");
							downSpeedLabel.setLabelForeground(Color.GREEN);
							downSpeedLabel.setFont(new Font("微软雅黑", Font.PLAIN, 23));
							downSpeedPanel.add(downSpeedLabel, "East");
						JPanel upPPSPanel = new JPanel();
						bandwidthPanel.add(upPPSPanel);
						upPPSPanel.setLayout(new BorderLayout(0, 0));
							upPPSLabel = new JLabel("? ? ?PPS");
							upPPSLabel.setPreferredSize(new Dimension(140, 50));
							upPPSLabel.setHorizontalAlignment(SwingConstants.CENTER);
							upPPSLabel.setForeground(Color.RED);
							upPPSLabel.setFont(new Font("微软雅黑", Font.PLAIN, 23));
							upPPSPanel.add(upPPSLabel, "East");
						JPanel downPPSPanel = new JPanel();
						bandwidthPanel.add(downPPSPanel);
						downPPSPanel.setLayout(new BorderLayout(0, 0));
							downPPSLabel = new JLabel("? ? ?PPS");
							downPPSLabel.setPreferredSize(new Dimension(140, 50));
							downPPSLabel.setHorizontalAlignment(SwingConstants.CENTER);
							downPPSLabel.setForeground(Color.GREEN);
							downPPSLabel.setFont(new Font("微软雅黑", Font.PLAIN, 23));
							downPPSPanel.add(downPPSLabel, "East");
					{
						// The first dataset of each pair is the one the timer task eases; the
						// dial's text annotation is kept so the task can rewrite its label.
						upSpeed = new DefaultValueDataset(0D);
						upDataSpeed = new DefaultValueDataset(0D);
						DialPanel dialup = new DialPanel(150, UIEnv.getRsb().getString("uploadspeed"), upSpeed, upDataSpeed, Color.RED, new Color(127, 0, 0));
						dialup.addGradientRanges(UIEnv.RANGE_1);
						upSpeedText = dialup.getTextAnnotation();
						upSpeedPanel.add(dialup, "West");
					}
					{
						downSpeed = new DefaultValueDataset(0D);
						downDataSpeed = new DefaultValueDataset(0D);
						DialPanel dialdown = new DialPanel(150, UIEnv.getRsb().getString("downloadspeed"), downSpeed, downDataSpeed, Color.GREEN, new Color(0,127, 0));
						dialdown.addGradientRanges(UIEnv.RANGE_1);
						downSpeedText = dialdown.getTextAnnotation();
						downSpeedPanel.add(dialdown, "West");
						
					}
					{
						upPPS = new DefaultValueDataset(0D);
						upDataPPS = new DefaultValueDataset(0D);
						DialPanel dialupPPS = new DialPanel(150, UIEnv.getRsb().getString("uploadpps"), upPPS, upDataPPS, Color.RED, new Color(127, 0, 0));
						dialupPPS.addGradientRanges(UIEnv.RANGE_1);
						upPPSText = dialupPPS.getTextAnnotation();
						upPPSPanel.add(dialupPPS, "West");
					}
					{
						downPPS = new DefaultValueDataset(0D);
						downDataPPS = new DefaultValueDataset(0D);
						DialPanel dialdownPPS = new DialPanel(150, UIEnv.getRsb().getString("downloadpps"), downPPS, downDataPPS, Color.GREEN, new Color(0,127, 0));
						dialdownPPS.addGradientRanges(UIEnv.RANGE_1);
						downPPSText = dialdownPPS.getTextAnnotation();
						downPPSPanel.add(dialdownPPS, "West");
						
					}
			JPanel panel_top = new JPanel();
			centerPanel.add(panel_top, "North");
			// Two equal columns: the source field with its icon on the left, and the target field
			// with the start button on the right.
			panel_top.setLayout(new GridLayout(0, 2, 0, 0));
				JPanel sourcePanel = new JPanel();
				sourcePanel.setOpaque(false);
				panel_top.add(sourcePanel);
				sourcePanel.setLayout(new BorderLayout(0, 0));
					sourceAddressField = new JTextField();
					sourcePanel.add(sourceAddressField);
					sourceAddressField.setColumns(10);
					JLabel lblNewLabel_4 = new JLabel("");
					Image img2 = getIcon2();
					if(img2!=null)
						lblNewLabel_4.setIcon(new ImageIcon(img2));
					lblNewLabel_4.setHorizontalAlignment(SwingConstants.CENTER);
					sourcePanel.add(lblNewLabel_4, "East");
				// The target-address panel built at the start of the constructor is placed here as
				// the second column.
				panel_top.add(panel);
		progressBar = new JProgressBar();
		// A 5-pixel-high strip across the top of the window.
		progressBar.setPreferredSize(new Dimension(100, 5));
		getContentPane().add(progressBar, "North");
		
		getTitlelabel().setFont(UIEnv.getFont().deriveFont(17f));
		getTitlepanel().setBorder(new LineBorder(Color.LIGHT_GRAY));
		getTitlelabel().setForeground(Color.WHITE);
		setTitle(UIEnv.getRsb().getString("klalbperf"));
		setSize(1200,800);
		setResizable(false);
		setLocationRelativeTo(comp);
		// For each metric, load = current * 100 / max, so an out speed of 30 MB/s against a
		// maximum of 120 MB/s gives 25. A zero maximum yields infinity or NaN, and the isFinite
		// check then leaves that dial and its label untouched. The dial moves by exponential
		// smoothing, new = old * 0.98 + load * 0.02, so from 0 toward a steady 25 it reads 0.5
		// after one tick. The result is capped at 101. The task runs on the timer's background
		// thread.
		tsk = new TimerTask() {
			@Override
			public void run() {
				if(monitor!=null) {
					double outload = monitor.getOutSpeed()*100.D/monitor.getOutSpeedMax();
					if(Double.isFinite(outload)) {
						upSpeedText.setLabel(KLALBUtils.convertIBUint(monitor.getOutSpeed())+"/s");
						upSpeed.setValue(Math.min(upSpeed.getValue().doubleValue()*0.98+outload*0.02,101D));
					}
					double inload = monitor.getInSpeed()*100.D/monitor.getInSpeedMax();
					if(Double.isFinite(inload)) {
						downSpeedText.setLabel(KLALBUtils.convertIBUint(monitor.getInSpeed())+"/s");
						downSpeed.setValue(Math.min(downSpeed.getValue().doubleValue()*0.98+inload*0.02,101D));
					}
					double outPPSload = monitor.getOutPPS()*100.D/monitor.getOutPPSMax();
					if(Double.isFinite(outPPSload)) {
						upPPSText.setLabel(KLALBUtils.convertUintDefalut(monitor.getOutPPS())+"PPS");
						upPPS.setValue(Math.min(upPPS.getValue().doubleValue()*0.98+outPPSload*0.02,101D));
					}
					double inPPSload = monitor.getInPPS()*100.D/monitor.getInPPSMax();
					if(Double.isFinite(inPPSload)) {
						downPPSText.setLabel(KLALBUtils.convertUintDefalut(monitor.getInPPS())+"PPS");
						downPPS.setValue(Math.min(downPPS.getValue().doubleValue()*0.98+inPPSload*0.02,101D));
					}
				}
			}
		};
		// The first run comes after 200 ms and then one runs every 100 ms. Since 0.98^34 ≈ 0.5, a
		// dial covers about half of a sudden change in roughly 3.4 seconds.
		tmr.scheduleAtFixedRate(tsk, 200, 100);
		addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent e) {
				
			}
			
			@Override
			public void windowIconified(WindowEvent e) {
				
			}
			
			@Override
			public void windowDeiconified(WindowEvent e) {
				
			}
			
			@Override
			public void windowDeactivated(WindowEvent e) {
				
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				// Cancelling stops further dial updates from this window while the shared timer
				// keeps serving any other windows.
				if(tsk!=null)
					tsk.cancel();
			}
			
			@Override
			public void windowClosed(WindowEvent e) {
				
			}
			
			@Override
			public void windowActivated(WindowEvent e) {
				
			}
		});
	}
	/**
	 * Loads the image once, scales it to 20×20 and caches it. On IOException the error is printed
	 * and null is returned, so callers check for null and a later call tries again.
	 */
	private Image getIcon2() {
		if(icon2 == null) {
			try {
				icon2 = ImageIO.read(KperfGUI.class.getResourceAsStream("/assets/speedtest2.png")).getScaledInstance(20, 20, Image.SCALE_SMOOTH);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return icon2;
	}
	private Image getIcon3() {
		if(icon3 == null) {
			try {
				icon3 = ImageIO.read(KperfGUI.class.getResourceAsStream("/assets/speedtest3.png")).getScaledInstance(20, 20, Image.SCALE_SMOOTH);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return icon3;
	}
	
	/**
	 * Green start text when no test is running, red stop text while kperf is set.
	 */
	private void updateButton() {
		if(kperf == null) {
			startButton.setForeground(Color.GREEN);
			startButton.setText(UIEnv.getRsb().getString("starttest"));
		}
		else {
			startButton.setForeground(Color.RED);
			startButton.setText(UIEnv.getRsb().getString("stoptest"));
		}
	}

	/**
	 * Only fills in the target field and leaves the source field as it is; nothing starts until
	 * the button is pressed.
	 */
	public void setTarget(MultipurposeSocketAddress target) {
		targetAddressField.setText(target.toString());
	}
	/**
	 * Fills in both fields from the addresses' toString forms, which the button handler parses
	 * back on the next click.
	 */
	public void setTarget(MultipurposeSocketAddress target,MultipurposeSocketAddress source) {
		targetAddressField.setText(target.toString());
		sourceAddressField.setText(source.toString());
	}
}
