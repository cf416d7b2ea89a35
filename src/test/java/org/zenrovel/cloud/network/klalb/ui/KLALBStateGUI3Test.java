/*
 * Starts two KLALBProxySystem nodes in one JVM from JSON configs, one listening on a free loopback
 * TCP port and one told to connect to it. It then checks the second node's KLALBStateGUI3: a
 * remote-line row for the link, the peer in the network graph, four titled tabs that each paint,
 * and an edited AS number saved back to the config file. Swing calls go through the event thread,
 * and the test thread polls with await. The bundle is set to English before the tests, because
 * titles and labels are matched against its strings. A second test checks the KperfGUI title-bar
 * close button.
 */
package org.zenrovel.cloud.network.klalb.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.google.gson.GsonBuilder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zenrovel.cloud.klalb.uitool.TextSettingItem;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ipv6.IPv6Address;
import org.zenrovel.cloud.network.klalb.KLALBConfig;
import org.zenrovel.cloud.network.klalb.KLALBConfigItem;
import org.zenrovel.cloud.network.klalb.KLALBControllerConfigItem;
import org.zenrovel.cloud.network.klalb.KLALBProxySystem;

/** Needs a display (CI runs an Xvfb). */
class KLALBStateGUI3Test {

	@BeforeAll
	static void display() throws Exception {
		// An assumption, so on a headless machine the tests are skipped rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		UIEnv.setRsb(Language.EN_US.getFileName());
	}

	/**
	 * Depth-first search in component order, descending into nested containers; returns the first
	 * match, or null if none is found.
	 */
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

	/**
	 * Same walk, but collects every match; a match that is itself a container is still searched.
	 */
	private static <T> List<T> findAll(Container c, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)) {
				out.add(type.cast(x));
			}
			if (x instanceof Container sub) {
				out.addAll(findAll(sub, type));
			}
		}
		return out;
	}

	/**
	 * A one-element JSON array holding a single controller item; more must be one or more JSON
	 * members with no trailing comma, because it is appended inside the same object.
	 */
	private static String node(String vaddr, String more) {
		return "[{\"type\":\"KLALBController\",\"nogui\":true,\"VirtualAddress\":\"" + vaddr
				+ "\",\"VirtualASN\":1,\"VirtualSocketName\":\"KLALB_Stream\",\"denyLineTableQuery\":true,"
				+ "\"denyLineTableBroadcast\":true," + more + "}]";
	}

	private static void await(String what, BooleanSupplier cond) throws InterruptedException {
		// Polls every 100 ms and fails with the given message after 30 s.
		long end = System.nanoTime() + 30_000_000_000L;
		while (!cond.getAsBoolean()) {
			assertTrue(System.nanoTime() < end, what);
			Thread.sleep(100);
		}
	}

	@Test
	void linkedNodesGuiListsLinkAndPeerAndSavesEditedSettingToItsFile(@TempDir Path dir) throws Exception {
		int port;
		// The port is found by binding briefly and closing, and is then handed to the first node's
		// TCPListen.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		new KLALBProxySystem(node("2486:1::a", "\"TCPListen\":\"127.0.0.1:" + port + "\""));
		File file = dir.resolve("klalb-config.json").toFile();
		// The second node is loaded from a file, so that saving the settings has a file to write
		// back to.
		Files.writeString(file.toPath(), node("2486:1::b", "\"ConnectLineTable\":[\"127.0.0.1:" + port + "\"]"));
		KLALBStateGUI3 gui = new KLALBProxySystem(file).getKLALBGUI();
		try {
			SwingUtilities.invokeAndWait(() -> gui.setVisible(true));
			assertTrue(gui.getTitle().startsWith("KLALB SRv6 network accelerator"), gui.getTitle());
			// the remote-lines tab gets a row for the link, and the graph the peer node
			await("link row", () -> {
				TPanel2 row = find(gui.getContentPane(), TPanel2.class);
				// The row must be visible, its tunnel must be in state 2, and its name label must
				// show the tunnel's name.
				return row != null && row.isVisible() && row.getTunnel().getState() == 2
						&& row.getTname().getText().equals(row.getTunnel().getName());
			});
			NetworkGraphPanel graph = find(gui.getContentPane(), NetworkGraphPanel.class);
			// Upper long 0x2486000100000000 and lower long 0xa give the first node's address
			// 2486:1::a.
			await("peer node", () -> graph.getNodes().containsKey(new IPv6Address(0x2486000100000000L, 0xaL)));

			JTabbedPane tabs = find(gui.getContentPane(), JTabbedPane.class);
			// Expected tab order, given as bundle keys; each title must equal the bundle string
			// and each tab must carry an icon.
			String[] keys = { "networkgraph", "dashboard", "remotelines", "settings" };
			assertEquals(keys.length, tabs.getTabCount());
			// An offscreen image for the root pane to paint into, so painting is tested without
			// screen capture.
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

			// edit the AS number and press the save button; dismiss the confirmation it shows
			TextSettingItem asn = findAll(gui.getContentPane(), TextSettingItem.class).stream()
					.filter(t -> t.getLabel().getText().equals(UIEnv.getRsb().getString("asnumber"))).findFirst().get();
			// Found by its label rather than its position.
			JButton save = findAll(gui.getContentPane(), JButton.class).stream()
					.filter(b -> b.getText().equals(UIEnv.getRsb().getString("savesettings"))).findFirst().get();
			SwingUtilities.invokeAndWait(() -> asn.getTextField().setText("7"));
			// invokeLater leaves the test thread free to find and dispose the dialog even if
			// showing it blocks the click handler on the event thread.
			SwingUtilities.invokeLater(save::doClick);
			await("saved dialog", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
			// Every JDialog is disposed, so none outlives the test.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog) {
					SwingUtilities.invokeAndWait(w::dispose);
				}
			}
		} finally {
			// Closing runs in finally, so the GUI goes away even when an assertion above fails.
			SwingUtilities.invokeAndWait(gui::close);
			assertFalse(gui.isVisible());
			gui.dispose();
		}
		// the file reads back as the same item with the edited value
		GsonBuilder gb = new GsonBuilder();
		MultipurposeSocketAddress.registerToGsonBuilder(gb);
		KLALBConfigItem.registerToGsonBuilder(gb);
		KLALBConfig saved = gb.create().fromJson(Files.readString(file.toPath()), KLALBConfig.class);
		KLALBControllerConfigItem item = (KLALBControllerConfigItem) saved.get(0);
		// The edited value is stored, and the untouched socket name and connect list come back
		// unchanged.
		assertEquals(7L, item.getVirtualASN());
		assertEquals("KLALB_Stream", item.getVirtualSocketName());
		assertEquals(List.of(new MultipurposeSocketAddress("127.0.0.1:" + port)), item.getConnectLineTable());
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
			// The click must fire windowClosing exactly once and leave the window hidden.
			SwingUtilities.invokeAndWait(c::doClick);
			assertEquals(1, closing.get());
			assertFalse(kperf.isVisible());
		} finally {
			kperf.dispose();
		}
	}
}
