/*
 * Adds nothing to DefaultListModel, so every list operation, change event and serialization detail
 * comes unchanged from the Swing parent class.
 */
package org.zenrovel.cloud.klalb.uitool;

import javax.swing.DefaultListModel;

/**
 * The list model shared by the setting lists and pickers. DefaultListModel already holds every
 * operation they use (addElement, addAll, remove, clear, getSize, getElementAt).
 */
public class XDefaultListModel<E> extends DefaultListModel<E> {
	private static final long serialVersionUID = 1L;
}
