/*
 * Holds shared constants: the protocol name and version, display strings built from them, and
 * fixed width and height values.
 */
package org.zenrovel.cloud.network.klalb;

public class CONST {
	public static final String klalb = "KLALB";
	public static final int bversion = 3;
	public static final int mversion = 6;
	public static final int sversion = 0;
	/**
	 * Joins the three numbers with dots, giving "3.6.0" for the values here.
	 */
	public static final String klalbver = bversion + "." + mversion + "." + sversion;

	public static final String KLALB_DECENTRALIZED_S_RV6_NETWORK =klalb
			+ " Decentralized SRv6 Network";

	public static final String KLALB_S_RV6 = klalb + "_" + "SRv6";

	public static final int itemwidth = 1000;
	public static final int linepanelheight = 41;
	public static final int settingheight = 30;
	public static final int dialwidth = 150;

	public static final int windowwidth = 1200;
	public static final int windowheight = 800;
}
