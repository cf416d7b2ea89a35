/*
 * Shows three live time-series charts for one KLALBRemoteLink: transfer speed, delay with base
 * delay, and send-buffer use. Calling setVisible(true) starts timer tasks that sample the link's
 * monitor into the series every 10 ms and draw each chart into a JLabel icon every 25 ms. Each
 * chart object is also the lock for its own series, so a chart is never drawn while its data or
 * range is changing. A slider picks the visible time window from a fixed table, which sets every
 * axis's auto range and caps series length. The title colour follows the link state.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.zenrovel.cloud.network.congestion.SendPacketSlidingWindow;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.ipv6.IPv6AddressGroup;
import org.zenrovel.cloud.network.ipv6.IPv6Packet;
import org.zenrovel.cloud.network.klalb.KLALBRemoteLink;
import org.zenrovel.cloud.network.monitor.TimestampMonitorValue;
import org.zenrovel.math.Long128;
import org.zenrovel.ui.XFrame;

public class LineMonitorGUI extends XFrame {

	/**
	 * trafficTimer also marks whether sampling is running: setVisible(true) builds all timers and
	 * tasks only while it is null, and hiding sets it back to null.
	 */
	private Timer trafficTimer;
	private Timer speedTimer;
	private Timer delayTimer;
	private Timer bufferTimer;
	private TimerTask updateTrafficTask;
	private TimerTask speedRecordTask;
	private TimerTask delayRecordTask;
	private TimerTask bufferRecordTask;
	private TimerTask speedImageTask;
	private TimerTask delayImageTask;
	private TimerTask bufferImageTask;
	
	/**
	 * Series names come from the UI resource bundle; speed values are stored already scaled to the
	 * KiB/s axis.
	 */
	private TimeSeries spdup=new TimeSeries(UIEnv.getRsb().getString("uploadspeed"));
	private TimeSeries spddown=new TimeSeries(UIEnv.getRsb().getString("downloadspeed"));
	
	private TimeSeries delayup=new TimeSeries(UIEnv.getRsb().getString("uploaddelay"));
	private TimeSeries delaydown=new TimeSeries(UIEnv.getRsb().getString("downloaddelay"));
	
	private TimeSeries delayupmin=new TimeSeries(UIEnv.getRsb().getString("uploadbasedelay"));
	private TimeSeries delaydownmin=new TimeSeries(UIEnv.getRsb().getString("downloadbasedelay"));
	
	private TimeSeries bufferused=new TimeSeries(UIEnv.getRsb().getString("usedbuffer"));
	private TimeSeries queueused=new TimeSeries(UIEnv.getRsb().getString("queueused"));
	private TimeSeries buffermax=new TimeSeries(UIEnv.getRsb().getString("maxbuffer"));
	
	/**
	 * The link whose monitor, send window, state and address feed every chart and the title.
	 */
	private KLALBRemoteLink tr;
	
	/**
	 * Each chart doubles as the monitor guarding its own series, locked by the recorders, the
	 * image tasks and updateTimeRange.
	 */
	private JFreeChart jfc;
	private JFreeChart jfce;
	private JFreeChart jbfc;
	/**
	 * Charts are shown as images painted onto these labels, not as live chart panels; each label's
	 * current size sets its image size.
	 */
	private JLabel spdp;
	private JLabel delp;
	private JLabel sbpdp;
	
	/**
	 * Visible window in ms; the default 5000 matches slider index 2 in values.
	 */
	private long timeRange = 5000;
	/**
	 * Maps slider index 0..9 to a window in ms, e.g. index 2 gives 5000 ms, shown as "5s".
	 */
	private long[] values = {1000,2000,5000,10000,20000,50000,100000,200000,500000,1000000};
	
	private JPanel panelRange;
	private JLabel rangeLabel;
	
	/**
	 * Builds the frame: a 2x2 grid holding the three chart labels and a slider row on top. No
	 * sampling starts until setVisible(true).
	 */
	public LineMonitorGUI(KLALBRemoteLink remote)
	{
		tr = remote;
		setSize(1200, 780);
		setLocationRelativeTo(null);
		setIconImage(UIEnv.getIcon());
		setTitle("Line Monitor:" + remote.getName());
		setTitleColor(UIEnv.getDefaultTitleColor());
		getContentPane().setBackground(UIEnv.getDefaultBackgroundColor());
		getTitlelabel().setFont(UIEnv.getFont().deriveFont(17f));
		getTitlepanel().setBorder(new LineBorder(Color.LIGHT_GRAY));
		JPanel chartPanel=new JPanel();
		chartPanel.setLayout(new GridLayout(2,2));
		getContentPane().add(chartPanel);
		
		TimeSeriesCollection tsc=new TimeSeriesCollection();
		tsc.addSeries(spdup);
		tsc.addSeries(spddown);
		// The KiB/s axis label matches the division by 1024 in recordSpeedData.
		jfc=ChartFactory.createTimeSeriesChart(UIEnv.getRsb().getString("speermonitor"), UIEnv.getRsb().getString("time")+"(s)", UIEnv.getRsb().getString("speed")+"(KiB/s)", tsc);
		jfc.getXYPlot().setBackgroundPaint(Color.BLACK);
		jfc.getXYPlot().getRenderer().setSeriesPaint(0, Color.RED);
		jfc.getXYPlot().getRenderer().setSeriesPaint(1, Color.GREEN);
		changeFont(jfc);
		spdp = new JLabel();
		spdp.setBorder(new LineBorder(Color.DARK_GRAY));
		chartPanel.add(spdp);
		
		TimeSeriesCollection tsce=new TimeSeriesCollection();
		tsce.addSeries(delayup);
		tsce.addSeries(delaydown);
		tsce.addSeries(delayupmin);
		tsce.addSeries(delaydownmin);
		jfce=ChartFactory.createTimeSeriesChart(UIEnv.getRsb().getString("delaymonitor"), UIEnv.getRsb().getString("time")+"(s)", UIEnv.getRsb().getString("delay")+"(ms)", tsce);
		jfce.getXYPlot().setBackgroundPaint(Color.BLACK);
		jfce.getXYPlot().getRenderer().setSeriesPaint(0, Color.RED);
		jfce.getXYPlot().getRenderer().setSeriesPaint(1, Color.GREEN);
		// A zero-length dash with round caps draws dots 6 px apart. Series 2 and 3 are the base
		// delays, so they reuse the red and green of the live delays but appear dotted.
		BasicStroke s=new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0f,new float[] {0f, 6f, 0f, 6f}, 0f);
		jfce.getXYPlot().getRenderer().setSeriesPaint(2, Color.RED);
		jfce.getXYPlot().getRenderer().setSeriesStroke(2, s);
		jfce.getXYPlot().getRenderer().setSeriesPaint(3, Color.GREEN);
		jfce.getXYPlot().getRenderer().setSeriesStroke(3, s);
		changeFont(jfce);
		delp = new JLabel();
		delp.setBorder(new LineBorder(Color.DARK_GRAY));
		chartPanel.add(delp);
		
		TimeSeriesCollection tbsc=new TimeSeriesCollection();
		tbsc.addSeries(bufferused);
		tbsc.addSeries(queueused);
		tbsc.addSeries(buffermax);
		jbfc=ChartFactory.createTimeSeriesChart(UIEnv.getRsb().getString("bufferusagemonitor"), UIEnv.getRsb().getString("time")+"(s)", UIEnv.getRsb().getString("buffer")+"(KB)", tbsc);
		jbfc.getXYPlot().setBackgroundPaint(Color.BLACK);
		jbfc.getXYPlot().getRenderer().setSeriesPaint(0, Color.BLUE);
		jbfc.getXYPlot().getRenderer().setSeriesPaint(1, Color.MAGENTA);
		jbfc.getXYPlot().getRenderer().setSeriesPaint(2, Color.CYAN);
		changeFont(jbfc);
		sbpdp = new JLabel();
		sbpdp.setBorder(new LineBorder(Color.DARK_GRAY));
		chartPanel.add(sbpdp);
		
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		getContentPane().add(panel, BorderLayout.NORTH);
		panel.setLayout(new GridLayout(1, 1, 0, 0));
		
		panelRange = new JPanel();
		panel.add(panelRange);
		panelRange.setLayout(new BorderLayout(0, 0));
		
		// The value is set before the maximum, while the default maximum of 100 is still in place.
		// The result is a range of 0..9 with index 2 selected, matching the ten entries in values.
		final JSlider windowSlider = new JSlider();
		windowSlider.setValue(2);
		windowSlider.setMaximum(9);
		panelRange.add(windowSlider, BorderLayout.CENTER);
		
		final JLabel windowSelect = new JLabel("5s");
		windowSlider.addChangeListener(new ChangeListener() {

			
			@Override
			public void stateChanged(ChangeEvent e) {
				updateTimeRange(windowSlider,windowSelect);
			}
			
		});
		// Runs once so the axes, series caps and "5s" text are set before any samples arrive.
		updateTimeRange(windowSlider, windowSelect);
		panelRange.add(windowSelect, BorderLayout.EAST);
		
		rangeLabel = new JLabel(UIEnv.getRsb().getString("timerange"));
		panelRange.add(rangeLabel, BorderLayout.WEST);
		
		Dimension d=new Dimension(140,20);
		
		this.addWindowListener(new WindowListener()  {

			
			@Override
			public void windowActivated(WindowEvent e) {
				
			}

			@Override
			public void windowClosed(WindowEvent e) {
				
			}

			@Override
			public void windowClosing(WindowEvent e) {
			
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
				
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
				
			}

			@Override
			public void windowIconified(WindowEvent e) {
				
			}

			@Override
			public void windowOpened(WindowEvent e) {
				
			}
			
		});
	}

	/**
	 * Called from the slider listener on the event thread and once from the constructor. Each
	 * series keeps at most timeRange/5 items, e.g. 5000 ms gives 1000 items. At the 10 ms sampling
	 * rate, that holds about twice the visible span.
	 */
	protected void updateTimeRange(JSlider windowSlider, JLabel windowSelect) {
		timeRange = values[windowSlider.getValue()];
		
		// Holding the chart lock stops an image task from drawing while the range and caps change.
		synchronized(jfc){
			jfc.getXYPlot().getDomainAxis().setFixedAutoRange(timeRange);
			spdup.setMaximumItemCount((int) timeRange/5);
			spddown.setMaximumItemCount((int) timeRange/5);
		}
		synchronized (jfce) {
			jfce.getXYPlot().getDomainAxis().setFixedAutoRange(timeRange);
			delayup.setMaximumItemCount((int) timeRange/5);
			delaydown.setMaximumItemCount((int) timeRange/5);
			delayupmin.setMaximumItemCount((int) timeRange/5);
			delaydownmin.setMaximumItemCount((int) timeRange/5);
		}
		synchronized (jbfc){
			jbfc.getXYPlot().getDomainAxis().setFixedAutoRange(timeRange);
			bufferused.setMaximumItemCount((int) timeRange/5);
			buffermax.setMaximumItemCount((int) timeRange/5);
			queueused.setMaximumItemCount((int) timeRange/5);
		}
		
		// Shows whole seconds, e.g. 20000 ms gives "20s"; every table entry is a multiple of 1000.
		windowSelect.setText((timeRange/1000)+"s");
	}

	/**
	 * Applies the UI font to the title (16pt), legend and both axes. It relies on the chart having
	 * a title and legend, as the constructor creates it.
	 */
	private void changeFont(JFreeChart chart) {
		chart.getTitle().setFont(UIEnv.getFont().deriveFont(16f));
		chart.getLegend().setItemFont(UIEnv.getFont());
		
		chart.getXYPlot().getRangeAxis().setLabelFont(UIEnv.getFont());
		chart.getXYPlot().getRangeAxis().setTickLabelFont(UIEnv.getFont());
		
		chart.getXYPlot().getDomainAxis().setLabelFont(UIEnv.getFont());
		chart.getXYPlot().getDomainAxis().setTickLabelFont(UIEnv.getFont());	
	}
	
	/**
	 * Timestamps come from the monitor's clock, not the system clock. addOrUpdate overwrites a
	 * value already at the same millisecond instead of adding a second point. Speeds are divided
	 * by 1024 for the KiB/s axis, e.g. 204800 gives 200.0.
	 */
	private void recordSpeedData()
	{
		if(this.isVisible()){
			Millisecond ms = new Millisecond(new Date(tr.getMonitor().getClock().getCurrentTimeMillis()));
			synchronized (jfc) {
				spdup.addOrUpdate(ms, tr.getMonitor().getOutSpeed()/1024.0);
				spddown.addOrUpdate(ms, tr.getMonitor().getInSpeed()/1024.0);
			}
		}
	}

	/**
	 * Live delay points are placed at each entry's own timestamp. Dividing by 1,000,000 brings it
	 * to the millisecond scale that Date expects. The delay is divided by the same factor for the
	 * ms axis, e.g. 25,000,000 gives 25.0. Reading the same recent entry again maps to the same
	 * millisecond, so it overwrites rather than duplicates. A null entry is skipped, but base
	 * delays are always added at the current clock time.
	 */
	private void recordDelayData()
	{
		if(this.isVisible()){
			synchronized (jfce) {
				TimestampMonitorValue uploadEntry = tr.getMonitor().getUploadBandwidth().getRecentDelayEntry();
				if(uploadEntry != null){
					Millisecond ms = new Millisecond(new Date(uploadEntry.getTimestamp().divide(new Long128(1000000L)).longValue()));		
					delayup.addOrUpdate(ms,uploadEntry.getDelay()/1000000.0);
				}
				TimestampMonitorValue downloadEntry = tr.getMonitor().getDownloadBandwidth().getRecentDelayEntry();
				if(downloadEntry != null){
					Millisecond ms = new Millisecond(new Date(downloadEntry.getTimestamp().divide(new Long128(1000000L)).longValue()));		
					delaydown.addOrUpdate(ms, downloadEntry.getDelay()/1000000.0);
				}
				Millisecond ms = new Millisecond(new Date(tr.getMonitor().getClock().getCurrentTimeMillis()));
				delayupmin.addOrUpdate(ms, tr.getMonitor().getOutDelayMin()/1000000.0);
				delaydownmin.addOrUpdate(ms, tr.getMonitor().getInDelayMin()/1000000.0);
			}
		}
	}
	
	/**
	 * Nothing is recorded while the link has no send window. Used and total window sizes are
	 * divided by 1024 for the buffer axis.
	 */
	private void recordBufferData()
	{
		if(this.isVisible()){
			Millisecond ms = new Millisecond(new Date(tr.getMonitor().getClock().getCurrentTimeMillis()));
			synchronized (jbfc) {
				SendPacketSlidingWindow<UUID,IPv6Packet> window = tr.getWindow();
				if(window != null){
					bufferused.addOrUpdate(ms, window.getSendWindowUsed()/1024.0);
					buffermax.addOrUpdate(ms, window.getWindowSize()/1024.0);
				}
			}
		}
	}
	
	/**
	 * Records one sample of every chart at once (each is skipped while the window is hidden).
	 */
	public void recordData()
	{
		// Each recorder takes only its own chart's lock, so their order does not matter.
		recordSpeedData();
		recordDelayData();
		recordBufferData();
	}
	
	/**
	 * Showing starts the tasks only when none are running; hiding stops them all. The tasks check
	 * isVisible themselves, so runs that start before super.setVisible takes effect do nothing.
	 */
	@Override
	public void  setVisible(boolean visible)
	{
		if(visible){
			if(trafficTimer == null){
				trafficTimer=new Timer();
				speedTimer=new Timer();
				delayTimer = new Timer();
				bufferTimer = new Timer();
				updateTrafficTask=new TimerTask(){

					@Override
					public void run() {
						updateTraffic();
					}};
				speedRecordTask = new TimerTask() {
					
					@Override
					public void run() {	
						recordSpeedData();
					}
				};
				delayRecordTask = new TimerTask() {
					
					@Override
					public void run() {
						recordDelayData();
					}
				};
				bufferRecordTask = new TimerTask() {
					
					@Override
					public void run() {
						recordBufferData();
					}
				};
				speedImageTask = new TimerTask() {
					@Override
					public void run() {
						// Drawing at the label's current size lets the image fill its grid cell
						// and follow resizes.
						if(LineMonitorGUI.this.isVisible()){
							synchronized (jfc) {
								ImageIcon speedImage = new ImageIcon(jfc.createBufferedImage(spdp.getWidth(),spdp.getHeight()));
								spdp.setIcon(speedImage);
							}
						}
					}
				};
		
				delayImageTask = new TimerTask() {
					@Override
					public void run() {
						if(LineMonitorGUI.this.isVisible()){
							synchronized (jfce) {
								ImageIcon delayImage = new ImageIcon(jfce.createBufferedImage(delp.getWidth(),delp.getHeight()));
								delp.setIcon(delayImage);
							}
						}
					}
				};
		
				bufferImageTask = new TimerTask() {
					@Override
					public void run() {
						if(LineMonitorGUI.this.isVisible()){
							synchronized (jbfc) {
								ImageIcon bufferImage = new ImageIcon(jbfc.createBufferedImage(sbpdp.getWidth(),sbpdp.getHeight()));
								sbpdp.setIcon(bufferImage);
							}
						}
					}
				};	
				// Recorders run every 10 ms; renderers and the title update run every 25 ms. Each
				// chart has its own timer thread, so a slow draw of one chart does not delay the
				// others. A chart's recorder and renderer share a thread and never overlap; the
				// lock also covers updateTimeRange from the event thread.
				trafficTimer.scheduleAtFixedRate(updateTrafficTask, 25, 25);
				speedTimer.scheduleAtFixedRate(speedRecordTask	, 10, 10);
				speedTimer.scheduleAtFixedRate(speedImageTask, 25, 25);
				delayTimer.scheduleAtFixedRate(delayRecordTask, 10, 10);
				delayTimer.scheduleAtFixedRate(delayImageTask, 25, 25);
				bufferTimer.scheduleAtFixedRate(bufferRecordTask, 10, 10);
				bufferTimer.scheduleAtFixedRate(bufferImageTask, 25, 25);
			}
		}
		else{
			// A cancelled Timer cannot take new tasks. That is why hiding clears trafficTimer, so
			// the next show builds fresh timers and tasks.
			if(updateTrafficTask != null){
				updateTrafficTask.cancel();
			}
			if(speedRecordTask != null){
				speedRecordTask.cancel();
			}
			if(delayRecordTask != null){
				delayRecordTask.cancel();
			}
			if(speedImageTask != null){
				speedImageTask.cancel();
			}
			if(delayImageTask != null){
				delayImageTask.cancel();
			}
			if(bufferImageTask != null){
				bufferImageTask.cancel();
			}
			if(trafficTimer != null){
				trafficTimer.cancel();
			}
			if(speedTimer != null){
				speedTimer.cancel();
			}
			if(delayTimer != null){
				delayTimer.cancel();
			}
			if(bufferTimer != null){
				bufferTimer.cancel();
			}
			trafficTimer=null;
		}
		super.setVisible(visible);
	}
	
	/**
	 * Runs on the traffic timer thread every 25 ms. Link states 0, 1 and 2 turn the title red,
	 * yellow and green; any other state leaves the colour unchanged.
	 */
	public void updateTraffic()
	{
		switch(tr.getState()){
		case 0:
			this.getTitlelabel().setForeground(Color.RED);
			break;
		case 1:
			this.getTitlelabel().setForeground(Color.YELLOW);
			break;
		case 2:
			this.getTitlelabel().setForeground(Color.GREEN);
			break;
		default:
			break;
		}
		if(this.isVisible()){
			String text;
			IPv6AddressGroup remoteAddrGroup = tr.getRemoteVaddr();
			// A link without a remote address group is treated as "unknown".
			if(remoteAddrGroup == null) {
				text = "unknown";
			}
			else {
				IPv6Address address = remoteAddrGroup.getAddress();
				text = address.toString();
			}
		}
	}
	
}
