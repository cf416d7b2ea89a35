/*
 * Holds shared UI settings in static fields: the localized resource bundle, the app-wide font and
 * window icon, default colors, and gradient ranges. getRsb falls back to the en_US bundle when
 * none was set. inituie swaps every Swing default font for one font and loads the icon; defbut and
 * the getters call it lazily on first use.
 */
package org.zenrovel.cloud.network.klalb.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.zenrovel.ui.LinearGradientColor;

public class UIEnv {

	private static Font font;
	private static Image icon;
	private static Color defaultcolor = new Color(0xcf, 0xda, 0xdf);
	private static Color selectedcolor = new Color(0x67, 0x6d, 0x6f);
	/**
	 * Each range pairs a stop position in 0..1 with the color at the same index. RANGE_1, for
	 * example, stays green up to 0.5, reaches yellow at 0.8 and red at 1, while RANGE_4 leaves
	 * green by 0.01.
	 */
	final static LinearGradientColor RANGE_1 = new LinearGradientColor(new float[] { 0, 0.5f, 0.8f, 1 },
			new Color[] { Color.GREEN, Color.GREEN, Color.YELLOW, Color.RED });
	final static LinearGradientColor RANGE_2 = new LinearGradientColor(new float[] { 0, 0.05f, 0.3f, 0.6f, 1 },
			new Color[] { Color.GREEN, Color.GREEN, Color.YELLOW, Color.RED, Color.BLACK });
	final static LinearGradientColor RANGE_3 = new LinearGradientColor(new float[] { 0, 0.02f, 0.15f, 0.5f, 1 },
			new Color[] { Color.GREEN, Color.GREEN, Color.YELLOW, Color.RED, Color.BLACK });
	final static LinearGradientColor RANGE_4 = new LinearGradientColor(new float[] { 0, 0.01f, 0.1f, 1 },
			new Color[] { Color.GREEN, Color.YELLOW, Color.RED, Color.BLACK });

	private static ResourceBundle rsb;

	/**
	 * The argument is placed inside the file name: "en_US" loads /klalb_en_US.properties, the same
	 * file getRsb falls back to.
	 */
	public static void setRsb(String xrsb) throws IOException {
		rsb = new PropertyResourceBundle(
				UIEnv.class.getResourceAsStream(new StringBuilder("/klalb_").append(xrsb).append(".properties").toString()));
	}
public static void setRsb(ResourceBundle xrsb) {
	
		rsb = xrsb  ;
	}
	/**
	 * The first call with no bundle set loads the English one; if reading fails, the trace is
	 * printed and null is returned.
	 */
	public static ResourceBundle getRsb() {
		if (rsb == null) {
			try {
				rsb = new PropertyResourceBundle(UIEnv.class.getResourceAsStream("/klalb_en_US.properties"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rsb;
	}

	public static Color getDefaultcolor() {
		return defaultcolor;
	}

	public static void setDefaultColor(Color defaultcolor) {
		UIEnv.defaultcolor = defaultcolor;
	}

	public static Color titlecolor = new Color(0, 0, 100, 200);
	public static Color backgroundcolor = new Color(0, 0, 100, 255);

	public static Color getDefaultTitleColor() {
		return titlecolor;
	}

	public static Color getDefaultBackgroundColor() {
		return backgroundcolor;
	}

	/**
	 * Same hue as the default color, but with alpha 210 of 255, so it is slightly see-through.
	 */
	public static Color getHalfTransparentDefaultColor() {
		return new Color(defaultcolor.getRed(), defaultcolor.getGreen(), defaultcolor.getBlue(), 210);
	}

	/**
	 * Every UIManager default whose value is a FontUIResource is replaced with the plain 12-point
	 * font, so Swing components created afterwards pick it up; components that already exist keep
	 * their font.
	 */
	public static void inituie() {
		font = new Font("微软雅黑", Font.PLAIN, 12);
		Enumeration keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, font);
			}
		}

		icon = Toolkit.getDefaultToolkit().getImage(UIEnv.class.getResource("/assets/KLALB2.png"));
	}

	/**
	 * Gives a button the shared look: no border, white bold text, default-color background. This
	 * form uses size 18, the other takes the size.
	 */
	public static void defbut(JButton start) {
		if (font == null) {
			inituie();
		}
		start.setBorderPainted(false);
		start.setForeground(Color.WHITE);
		start.setFont(font.deriveFont(Font.BOLD, 18));
		start.setBackground(defaultcolor);

	}

	public static void defbut(JButton start, int fontsize) {
		if (font == null) {
			inituie();
		}
		start.setBorderPainted(false);
		start.setForeground(Color.WHITE);
		start.setFont(font.deriveFont(Font.BOLD, fontsize));
		start.setBackground(defaultcolor);
	}

	public static Font getFont() {
		if (icon == null) {
			inituie();
		}
		return font;
	}

	public static Image getIcon() {
		if (icon == null) {
			inituie();
		}
		return icon;
	}

	public static Color getSelectedcolor() {
		return selectedcolor;
	}

	public static void setSelectedcolor(Color selectedcolor) {
		UIEnv.selectedcolor = selectedcolor;
	}

	
}
