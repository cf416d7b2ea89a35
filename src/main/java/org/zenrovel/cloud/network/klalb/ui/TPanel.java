/*
 * Shows one remote link as a fixed-size row, with its name on the left coloured by link state and
 * a traffic summary on the right. Nothing refreshes on its own: updateTraffic copies totals,
 * speeds and latency from the link's monitor into volatile fields and rebuilds the summary text.
 * Two panels compare equal and hash alike when they wrap the same link, so a collection can find a
 * row by its link.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import org.zenrovel.cloud.network.klalb.KLALBRemoteLink;

public class TPanel extends JPanel {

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
		TPanel other = (TPanel) obj;
		return Objects.equals(tunnel, other.tunnel);
	}

	private JLabel tname;

	public JLabel getTname() {
		return tname;
	}

	public JLabel getTarg() {
		return targ;
	}

	public TPanel(KLALBRemoteLink t) {
		tunnel = t;
		setOpaque(false);
		setLayout(new BorderLayout(0, 0));

		tname = new JLabel();
		tname.setText(t.getName());
		tname.setFont(new Font("宋体", Font.BOLD, 16));
		add(tname, BorderLayout.WEST);

		targ = new JLabel();
		targ.setFont(new Font("宋体", Font.PLAIN, 13));
		targ.setHorizontalAlignment(SwingConstants.TRAILING);
		targ.setForeground(Color.YELLOW);
		add(targ, BorderLayout.CENTER);
		setBorder(new LineBorder(Color.BLACK));
		setSize(650, 25);
		setPreferredSize(getSize());

	}

	private JLabel targ;
	private KLALBRemoteLink tunnel;

	private volatile long up;
	private volatile long down;
	private volatile long ups;
	private volatile long downs;

	private volatile long delay = Long.MAX_VALUE;

	public long getDelay() {
		return delay;
	}

	private void updateText() {
		String dl;
		// Long.MIN_VALUE is shown as "??". Any other value is divided by 1,000,000, so 25,000,000
		// displays as "25" before the "ms" suffix.
		if (delay == Long.MIN_VALUE) {
			dl = "??";
		} else {
			dl = Long.toString((delay / (1000L * 1000L)));
		}
		// Totals come first and then per-second speeds, each as up then down, for example "1.5KB↑
		// 2.0MB↓ 512B/s↑ 0B/s↓ 25ms".
		targ.setText(new StringBuilder().append(bytesUnit(up)).append("↑ ").append(bytesUnit(down)).append("↓ ")
				.append(bytesUnit(ups)).append("/s↑ ").append(bytesUnit(downs)).append("/s↓ ").append(dl)
				.append("ms").toString());
	}

	public KLALBRemoteLink getTunnel() {
		return tunnel;
	}

	/**
	 * Picks the largest binary unit that does not exceed v and prints one decimal, so 1536 gives
	 * "1.5KB" and 1023 gives "1023B". The decimal separator follows the default locale.
	 */
	private String bytesUnit(long v) {
		if (v >= (0x1L << 50)) {
			return new StringBuilder().append(String.format("%.1f", ((double) v) / (1L << 50))).append("PB")
					.toString();
		} else if (v >= (0x1L << 40)) {
			return new StringBuilder().append(String.format("%.1f", ((double) v) / (1L << 40))).append("TB")
					.toString();
		} else if (v >= (0x1 << 30)) {
			return new StringBuilder().append(String.format("%.1f", ((double) v) / (1L << 30))).append("GB")
					.toString();
		} else if (v >= (0x1 << 20)) {
			return new StringBuilder().append(String.format("%.1f", ((double) v) / (1L << 20))).append("MB")
					.toString();
		} else if (v >= (0x1 << 10)) {
			return new StringBuilder().append(String.format("%.1f", ((double) v) / (1 << 10))).append("KB").toString();
		} else {
			return new StringBuilder().append(v).append("B").toString();
		}
	}

	public void updateTraffic() {
		// States 0, 1 and 2 map to red, yellow and green, and any other state leaves the name
		// colour unchanged.
		switch (tunnel.getState()) {
		case 0:
			tname.setForeground(Color.RED);
			break;
		case 1:
			tname.setForeground(Color.YELLOW);
			break;
		case 2:
			tname.setForeground(Color.GREEN);
			break;
		}

		up = tunnel.getMonitor().getOutTraffic();
		down = tunnel.getMonitor().getInTraffic();

		ups = tunnel.getMonitor().getOutSpeed();
		downs = tunnel.getMonitor().getInSpeed();

		delay = tunnel.getMonitor().getLatency();
		updateText();
	}
}
