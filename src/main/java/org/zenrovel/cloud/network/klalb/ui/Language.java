/*
 * Lists two selectable interface languages, each with a display name returned by toString and a
 * locale file name.
 */
package org.zenrovel.cloud.network.klalb.ui;

public enum Language {

ZH_CN("简体中文","zh_CN"),EN_US("English","en_US");
	private String string;private String filename;

	private Language(String string,String filename) {
		this.string = string;
		this.filename=filename;
	}

	@Override
	public String toString() {
		return string;
	}
	public String getFileName() {
		return filename;
	}

}
