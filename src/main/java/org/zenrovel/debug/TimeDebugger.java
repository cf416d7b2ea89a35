/*
 * Prints labelled time marks measured with System.nanoTime. The first mark starts both clocks, so
 * it always prints +0.000ms (0.000ms).
 */
package org.zenrovel.debug;

import java.util.Locale;

/**
 * Start-up profiling: each mark prints its label, the time since the previous mark and the time
 * since the first mark.
 */
public class TimeDebugger {
	private long first = -1;
	private long last;

	public TimeDebugger() {
	}

	/**
	 * synchronized keeps first and last consistent when several threads mark at once.
	 */
	public synchronized void putTime(String label) {
		long now = System.nanoTime();
		if (first < 0) {
			first = now;
			last = now;
		}
		// Locale.ROOT makes the decimal separator always a dot.
		System.out.println(String.format(Locale.ROOT, "[TimeDebugger] %s +%.3fms (%.3fms)", label,
				(now - last) / 1e6, (now - first) / 1e6));
		last = now;
	}
}
