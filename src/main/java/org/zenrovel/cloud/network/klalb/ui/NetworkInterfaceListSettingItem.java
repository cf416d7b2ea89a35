/*
 * Lists network interfaces as a setting. Its add action opens a NetworkInterfaceSelector on the
 * same model the list shows, and that selector writes the chosen interfaces into the model itself,
 * so createEmpty hands back no list.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.Font;
import java.net.NetworkInterface;
import java.util.List;

import org.zenrovel.cloud.klalb.uitool.ListSettingItem;
import org.zenrovel.cloud.klalb.uitool.XDefaultListModel;

public class NetworkInterfaceListSettingItem extends ListSettingItem<NetworkInterface>{

	/**
	 * This is the same model given to the superclass. It is kept so the selector can add entries
	 * directly to the list this item displays.
	 */
	private XDefaultListModel<NetworkInterface> model;
	public NetworkInterfaceListSettingItem(String text, Font deriveFont, int w, int h,
			XDefaultListModel<NetworkInterface> lm) {
		super(text, deriveFont, w, h, lm);
		this.model=lm;
	}

	public NetworkInterfaceListSettingItem(String text, int w, int h, XDefaultListModel<NetworkInterface> lm) {
		super(text, w, h, lm);
		this.model=lm;
	}

	@Override
	protected void runEdit(NetworkInterface val) {
	}

	@Override
	protected List<NetworkInterface> createEmpty() {
		// the selector adds the chosen interfaces to the model itself
		new NetworkInterfaceSelector(model);
		return null;
	}

}
