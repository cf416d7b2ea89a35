/*
 * Builds a square JFreeChart dial gauge with two needles and a title label underneath. The
 * constructor creates the plot, adds an empty text annotation that callers update through
 * getTextAnnotation, and wraps the chart in a ChartPanel. The primary dataset sits at index 1 and
 * drives a filled needle. The secondary sits at index 0 and drives a hollow needle drawn beneath
 * it. addGradientRanges colours the arc in 100 bands from a LinearGradientColor, and each band
 * goes through addDialRange to a fixed ring.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.DefaultValueDataset;
import org.zenrovel.ui.LinearGradientColor;

public class DialPanel extends JPanel {
	/**
	 * Band count for addGradientRanges; each band covers 100/SEGMENTS = 1 unit of the 0..100
	 * scale.
	 */
	private static final int SEGMENTS = 100;
	/**
	 * The band ring spans 0.85 to 0.90 of the dial radius, just outside the ticks at 0.8.
	 */
	private static final double INNER_RADIUS = 0.85;
	private static final double OUTER_RADIUS = 0.90;

	private DialTextAnnotation textAnnotation;
	private DialPlot plot;

	/**
	 * Create the panel.
	 */
	public DialPanel(int size, String title, DefaultValueDataset primary, DefaultValueDataset secondary,
			Color pointerColor, Color outlineColor) {
		JPanel jp = new JPanel();
		jp.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
		this.plot = createDialPlot(primary, secondary, pointerColor, outlineColor);

		// 文本注释

		this.textAnnotation = new DialTextAnnotation("");
		textAnnotation.setFont(UIEnv.getFont().deriveFont(20f));

		plot.addLayer(textAnnotation);

		jp.setLayout(new BorderLayout());
		// 设置面板大小
		Dimension dim = new Dimension(size, size);
		// The chart fills the centre, and the title label sits south of it.
		jp.add(createChartPanel(createChart(plot), dim), BorderLayout.CENTER);

		JLabel jlb = new JLabel(title);
		jlb.setFont(UIEnv.getFont().deriveFont(16f));

		jlb.setHorizontalAlignment(JLabel.CENTER);
		jp.add(jlb, BorderLayout.SOUTH);

		add(jp);
	}

	// 获取文本注释
	public DialTextAnnotation getTextAnnotation() {
		return this.textAnnotation;
	}

	// 创建图表面板
	private ChartPanel createChartPanel(JFreeChart chart, Dimension dashSize) {
		ChartPanel panel = new ChartPanel(chart);
		panel.setPreferredSize(dashSize);
		panel.setSize(dashSize);
		panel.setBackground(Color.WHITE);
		panel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		return panel;
	}

	// 创建图表
	private JFreeChart createChart(DialPlot plot) {
		JFreeChart chart = new JFreeChart(plot);
		chart.setBorderPaint(Color.WHITE); // 边框颜色
		chart.setTitle((TextTitle) null);// 设置为空
		plot.setView(0, 0, 1, 1); // 设置表盘的位置
		return chart;
	}

	private DialPlot createDialPlot(DefaultValueDataset primary, DefaultValueDataset secondary, Color pointerColor,
			Color outlineColor) {
		DialPlot plot = new DialPlot();
		// These indices must match the setDatasetIndex calls in addDialPointers, or the needles
		// follow the wrong values.
		plot.setDataset(1, primary);
		plot.setDataset(0, secondary);
		// 设置表盘边框
		StandardDialFrame frame = new StandardDialFrame();
		// The frame is hidden, so only ticks, bands, needles and text show.
		frame.setVisible(false);
		plot.setDialFrame(frame);
		// 设置刻度
		StandardDialScale scale = new StandardDialScale(0, 100, -120, -300, 10, 5);
		scale.setTickRadius(0.8); // 设置刻度半径
		scale.setTickLabelsVisible(false); // 隐藏刻度标签

		plot.addScale(0, scale);
		// 设置指针颜色
		addDialPointers(plot, pointerColor, outlineColor);

		return plot;
	}

	public void addGradientRanges(LinearGradientColor lgc) {
		// Example: with SEGMENTS 100, segmentAngle is 1.0, so band 42 spans 42..43 and its
		// midpoint 42.5 picks lgc's colour at 0.425.
		double segmentAngle = 100.0 / (double) SEGMENTS;
		for (int i = 0; i < SEGMENTS; i++) {
			double start = i * segmentAngle;
			double end = (i + 1) * segmentAngle;
			float loadPercent = (float) (start + (segmentAngle / 2.0)); // 当前段的中点负载百分比
			Color color = lgc.getColor(loadPercent / 100.0f); // 根据负载百分比获取颜色

			StandardDialRange range = new StandardDialRange(start, end, color);
			addDialRange(range);
		}

	}

	// 设置刻度范围
	public void addDialRange(StandardDialRange range) {
		// Every range, including one passed in directly, is forced onto this ring, overriding its
		// own radii.
		range.setInnerRadius(INNER_RADIUS); // 设置刻度范围内半径
		range.setOuterRadius(OUTER_RADIUS); // 设置刻度范围外半径
		plot.addLayer(range);

	}

	// 设置指针颜色
	private void addDialPointers(DialPlot plot, Color primaryColor, Color secondaryColor) {

		DialPointer.Pointer secondaryPointer = new DialPointer.Pointer();
		secondaryPointer.setRadius(0.8);
		// An alpha of 0 leaves the secondary needle hollow with only its outline visible; because
		// it is added first, the primary needle draws over it.
		secondaryPointer.setFillPaint(new Color(secondaryColor.getRed(), secondaryColor.getGreen(),
				secondaryColor.getBlue(), 0));
		secondaryPointer.setOutlinePaint(secondaryColor);
		secondaryPointer.setDatasetIndex(0); // 设置指针绑定的数据索引
		plot.addLayer(secondaryPointer);

		DialPointer.Pointer primaryPointer = new DialPointer.Pointer();
		primaryPointer.setRadius(0.8);
		primaryPointer.setFillPaint(primaryColor);
		primaryPointer.setOutlinePaint(primaryColor);
		primaryPointer.setDatasetIndex(1); // 设置指针绑定的数据索引
		plot.addLayer(primaryPointer);

	}

}
