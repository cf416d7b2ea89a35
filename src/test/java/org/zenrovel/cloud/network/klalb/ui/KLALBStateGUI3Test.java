package org.zenrovel.cloud.network.klalb.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zenrovel.cloud.network.klalb.KLALBController;

/** Needs a display (CI runs an Xvfb). */
class KLALBStateGUI3Test {

	@BeforeAll
	static void display() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		UIEnv.setRsb(Language.EN_US.getFileName());
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)) {
				return type.cast(x);
			}
			if (x instanceof Container sub) {
				T t = find(sub, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	@Test
	void opensOnAControllerWithEveryTab() throws Exception {
		KLALBController kc = new KLALBController(false);
		KLALBStateGUI3 gui = new KLALBStateGUI3(kc);
		try {
			SwingUtilities.invokeAndWait(() -> gui.setVisible(true));
			assertTrue(gui.isShowing());
			assertTrue(gui.getTitle().startsWith("KLALB SRv6 network accelerator"), gui.getTitle());
			JTabbedPane tabs = find(gui.getContentPane(), JTabbedPane.class);
			String[] keys = { "networkgraph", "dashboard", "remotelines", "settings" };
			assertEquals(keys.length, tabs.getTabCount());
			BufferedImage img = new BufferedImage(gui.getWidth(), gui.getHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < keys.length; i++) {
				assertEquals(UIEnv.getRsb().getString(keys[i]), tabs.getTitleAt(i));
				assertNotNull(tabs.getIconAt(i), keys[i]);
				int idx = i;
				// each tab lays out and paints without an exception
				SwingUtilities.invokeAndWait(() -> {
					tabs.setSelectedIndex(idx);
					gui.validate();
					gui.getRootPane().paint(img.createGraphics());
				});
			}
		} finally {
			SwingUtilities.invokeAndWait(gui::close);
			assertFalse(gui.isVisible());
			gui.dispose();
		}
	}

	@Test
	void titleBarCloseFiresWindowClosingAndHides() throws Exception {
		KperfGUI kperf = new KperfGUI();
		AtomicInteger closing = new AtomicInteger();
		kperf.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closing.incrementAndGet();
			}
		});
		try {
			SwingUtilities.invokeAndWait(() -> kperf.setVisible(true));
			// the bar's buttons are minimise, then close
			Container bar = find(kperf.getTitlepanel(), JButton.class).getParent();
			JButton c = (JButton) bar.getComponent(bar.getComponentCount() - 1);
			SwingUtilities.invokeAndWait(c::doClick);
			assertEquals(1, closing.get());
			assertFalse(kperf.isVisible());
		} finally {
			kperf.dispose();
		}
	}
}
