/*
 * getColor clamps t to the ends, walks the stops to find the pair around t, and blends their
 * channels with mix.
 */
package org.zenrovel.ui;

import java.awt.Color;

/**
 * A colour ramp over [first stop, last stop]: stops ascend, colors are parallel to them, and
 * between two neighbouring stops the RGBA channels are blended linearly.
 */
public class LinearGradientColor {
	private final float[] stops;
	private final Color[] colors;

	public LinearGradientColor(float[] stops, Color[] colors) {
		if (stops.length == 0 || stops.length != colors.length) {
			throw new IllegalArgumentException("stops and colors must be non-empty and of equal length");
		}
		// The copies keep later changes to the caller's arrays out of the gradient.
		this.stops = stops.clone();
		this.colors = colors.clone();
	}

	/**
	 * Colour at position t; below the first stop or above the last one the end colour is used.
	 */
	public Color getColor(float t) {
		if (t <= stops[0]) {
			return colors[0];
		}
		int last = stops.length - 1;
		if (t >= stops[last]) {
			return colors[last];
		}
		int i = 0;
		// Here t lies strictly between the first and last stops, so the walk ends by the last
		// pair. A t equal to a stop stays on the pair below it, with f = 1.
		while (t > stops[i + 1]) {
			i++;
		}
		float span = stops[i + 1] - stops[i];
		// Repeated stops give a zero span, which takes the upper colour instead of dividing by
		// zero. For stops {0, 1} from black to white, t = 0.25 gives round(63.75) = 64 in each of
		// red, green and blue.
		float f = span <= 0 ? 1 : (t - stops[i]) / span;
		Color a = colors[i];
		Color b = colors[i + 1];
		return new Color(mix(a.getRed(), b.getRed(), f), mix(a.getGreen(), b.getGreen(), f),
				mix(a.getBlue(), b.getBlue(), f), mix(a.getAlpha(), b.getAlpha(), f));
	}

	private static int mix(int a, int b, float f) {
		return Math.round(a + (b - a) * f);
	}
}
