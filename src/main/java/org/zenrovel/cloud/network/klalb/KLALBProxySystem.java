/*
 * Builds a running KLALB node from a JSON configuration. A Gson instance with
 * MultipurposeSocketAddress and KLALBConfigItem adapters turns the JSON into a KLALBConfig, and
 * loadConfig walks its items in order. A controller item sets the UI language, creates the
 * KLALBController, registers its stream socket type and opens optional TCP and UDP listeners whose
 * connections become that controller's remote links. Socket bridge items become proxies bound to
 * the current controller. Remote management and a state GUI can be attached afterwards, and the
 * GUI's save action writes the edited configuration back to the loaded file.
 */
package org.zenrovel.cloud.network.klalb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.zenrovel.cloud.network.DatagramSocketListener;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.Proxy;
import org.zenrovel.cloud.network.SocketChannelListener;
import org.zenrovel.cloud.network.klalb.ui.KLALBStateGUI3;
import org.zenrovel.cloud.network.klalb.ui.Language;
import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public class KLALBProxySystem {
	/**
	 * loadConfig adds to this set without clearing it, so loading a second configuration keeps the
	 * earlier proxies.
	 */
	private Set<Proxy> proxys = new HashSet<>();
	private KLALBController klalbController;
	private KLALBRemoteManagement krm;
	private KLALBConfig config;
	private Gson gson;
	private File jsonFile;
	private KLALBStateGUI3 kgui;

	public Set<Proxy> getProxys() {
		return proxys;
	}

	public KLALBController getKlalbController() {
		return klalbController;
	}

	public KLALBProxySystem(Reader json) {
		// The adapters must be registered before create, because the Gson instance is fixed
		// afterwards and loadConfigJson depends on them.
		GsonBuilder gb = new GsonBuilder().setPrettyPrinting();
		MultipurposeSocketAddress.registerToGsonBuilder(gb);
		KLALBConfigItem.registerToGsonBuilder(gb);
		gson = gb.create();
		loadConfigJson(json);
	}

	public KLALBProxySystem(String json) {
		GsonBuilder gb = new GsonBuilder().setPrettyPrinting();
		MultipurposeSocketAddress.registerToGsonBuilder(gb);
		KLALBConfigItem.registerToGsonBuilder(gb);
		gson = gb.create();
		loadConfigJson(json);
	}

	public KLALBProxySystem(JsonElement json) {
		GsonBuilder gb = new GsonBuilder().setPrettyPrinting();
		MultipurposeSocketAddress.registerToGsonBuilder(gb);
		KLALBConfigItem.registerToGsonBuilder(gb);
		gson = gb.create();
		loadConfigJson(json);
	}

	public KLALBProxySystem(File jsonFile) throws IOException {
		GsonBuilder gb = new GsonBuilder().setPrettyPrinting();
		MultipurposeSocketAddress.registerToGsonBuilder(gb);
		KLALBConfigItem.registerToGsonBuilder(gb);
		gson = gb.create();
		loadConfigJson(jsonFile);
	}

	/**
	 * Loads nothing, so config and klalbController stay null until a loadConfig call.
	 */
	public KLALBProxySystem() {
		GsonBuilder gb = new GsonBuilder().setPrettyPrinting();
		MultipurposeSocketAddress.registerToGsonBuilder(gb);
		KLALBConfigItem.registerToGsonBuilder(gb);
		gson = gb.create();
	}

	public void enableRemoteManagement() throws IOException {
		// Only one management instance may exist; a second enable without a disable throws
		// IllegalStateException.
		if (krm == null)
			krm = new KLALBRemoteManagement(this);
		else
			throw new IllegalStateException("Remote Management already enabled!");
	}

	public void enableRemoteManagement(MultipurposeSocketAddress bind) throws IOException {
		if (krm == null)
			krm = new KLALBRemoteManagement(this, bind);
		else
			throw new IllegalStateException("Remote Management already enabled!");
	}

	public boolean isRemoteManagementEnabled() {
		if (krm != null)
			return true;
		return false;
	}

	public void disableRemoteManagement() {
		if (krm != null) {
			krm.close();
			krm = null;
		}
	}

	public void loadConfigJson(File jsonFile) throws IOException {
		// The file is recorded before reading, so the GUI's save action targets it even if parsing
		// fails.
		this.jsonFile = jsonFile;
		FileReader fr = null;
		try {
			fr = new FileReader(jsonFile);
			loadConfigJson(fr);
		} finally {
			if (fr != null)
				fr.close();
		}
	}

	public void loadConfigJson(String json) {
		loadConfigJson(new JsonParser().parse(json));
	}

	public void loadConfigJson(Reader json) {
		loadConfigJson(new JsonParser().parse(json));
	}

	public void loadConfigJson(JsonElement json) {
		KLALBConfig config = gson.fromJson(json, KLALBConfig.class);
		loadConfig(config);

	}

	public void loadConfig(KLALBConfig config) {
		this.config = config;
		// Items are handled in list order. A bridge item that comes before the controller item
		// gets whatever klalbController holds at that moment, which is null on a first load.
		for (KLALBConfigItem item : config) {
			if (item instanceof KLALBControllerConfigItem) {
				KLALBControllerConfigItem kcci = (KLALBControllerConfigItem) item;
				String lstr = kcci.getLanguage();
				if (lstr != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// Language constant, and only IOException from setRsb is caught here.
					Language lang = Language.valueOf(lstr);
					if (lang != null) {
						try {
							UIEnv.setRsb(lang.getFileName());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				klalbController = new KLALBController(kcci);
				String vsne = kcci.getVirtualSocketName();
				// Registers the controller's stream socket type under the configured virtual
				// socket name in the shared register.
				MultipurposeSocketAddress.getSocketTypeRegister().put(vsne, klalbController.getStreamSocketType());
				MultipurposeSocketAddress tcple = kcci.getTCPListen();
				if (tcple != null) {
					SocketChannelListener tcpl = null;
					try {
						tcpl = new SocketChannelListener(tcple);
						// Each accepted TCP channel becomes a remote link of the controller. An
						// IOException is only printed, and the channel is not closed here.
						tcpl.setCon(soc -> {
							KLALBRemoteLink krs = null;
							try {
								krs = new KLALBRemoteLink(klalbController, new StreamChannelKLALBPacketLink(soc));
								klalbController.addRemoteLine(krs);
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						});
						// The port comes from the bound channel, not the config, so a configured
						// port 0 is recorded as the port the system actually assigned.
						MultipurposeSocketAddress mpsa2 = new MultipurposeSocketAddress(tcple.getType(), tcple.getHost(),
								((InetSocketAddress) tcpl.getServerSocketChannel().getLocalAddress()).getPort());
						klalbController.getListenSocketAddress().add(mpsa2);
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				}

				MultipurposeSocketAddress udple = kcci.getUDPListen();
				if (udple != null) {
					DatagramSocketListener udpl = null;
					try {
						udpl = new DatagramSocketListener(udple);
						// Each datagram connection is wrapped in a SplitedDatagramKLALBPacketLink,
						// giving the same remote-link handling as TCP.
						udpl.setCon(soc -> {
							KLALBRemoteLink krs = null;
							try {
								krs = new KLALBRemoteLink(klalbController, new SplitedDatagramKLALBPacketLink(soc));
								klalbController.addRemoteLine(krs);
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						});
						MultipurposeSocketAddress mpsa2 = new MultipurposeSocketAddress(udple.getType(), udple.getHost(),
								((InetSocketAddress) udpl.getDatagramServerSocket().getLocalSocketAddress()).getPort());
						klalbController.getListenSocketAddress().add(mpsa2);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

			} else if (item instanceof SocketBridgeConfigItem) {
				SocketBridgeConfigItem scci = (SocketBridgeConfigItem) item;
				try {
					// A bridge that fails to start is only logged, and the remaining items are
					// still processed.
					proxys.add(scci.createProxy(klalbController));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public KLALBStateGUI3 getKLALBGUI() {
		// Created once on first call. Later calls return the same GUI without loading a newer
		// config into it.
		if (kgui == null) {
			kgui = new KLALBStateGUI3(klalbController);
			kgui.loadConfig(config);
			kgui.setSaveComsumer(cfg -> {
				String json = gson.toJson(cfg);
				// Saving writes to disk only when the config came from a file; otherwise the JSON
				// is built and discarded.
				if (jsonFile != null) {
					FileWriter fw = null;
					try {
						fw = new FileWriter(jsonFile);
						fw.write(json);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fw != null)
							try {
								fw.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
				}
			});
		}
		return kgui;
	}

	public KLALBConfig getConfig() {
		return config;
	}

	public KLALBControllerConfigItem getControllerConfig() {
		// Returns the first controller item, or null when there is none. config must already be
		// loaded, or the loop fails on null.
		for (KLALBConfigItem item : config)
			if (item instanceof KLALBControllerConfigItem)
				return (KLALBControllerConfigItem) item;
		return null;
	}
}
