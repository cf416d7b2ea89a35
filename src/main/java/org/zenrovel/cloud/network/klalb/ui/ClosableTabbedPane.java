/*
 * JTabbedPane whose extra addTab overload hands everything, including a closable flag, to
 * UIUtils.addTab; the constructors only pass placement and layout policy to JTabbedPane.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class ClosableTabbedPane extends JTabbedPane {
	public ClosableTabbedPane() {
		super();
	}

	public ClosableTabbedPane( int tabPlacement, int tabLayoutPolicy ) {
		super( tabPlacement, tabLayoutPolicy );
	}

	public ClosableTabbedPane( int tabPlacement ) {
		super( tabPlacement );
	}

	public void addTab( String title, Icon icon, Component comp, String tip, boolean closable ) {
		UIUtils.addTab( this, title, icon, comp, tip, closable );
	}
}
