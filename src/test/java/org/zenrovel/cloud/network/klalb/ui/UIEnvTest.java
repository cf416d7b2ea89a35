/*
 * Checks the GUI's resources against the main sources: a regex scan of src/main/java collects
 * every literal bundle key read through getRsb().getString and every quoted /assets/ path. Each
 * key must be present and non-blank in every Language, and each path must load as an image. The
 * source path is relative, so the tests need the project root as the working directory. setRsb
 * changes shared state, so English is restored at the end. The last test checks the colour
 * blending of two dial ranges.
 */
package org.zenrovel.cloud.network.klalb.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class UIEnvTest {

	@AfterAll
	static void english() throws IOException {
		UIEnv.setRsb(Language.EN_US.getFileName());
	}

	/** Every literal of the given pattern in the main sources (group 1). */
	private static TreeSet<String> scan(Pattern p) throws IOException {
		// A TreeSet keeps the found literals distinct and sorted, so failure messages list them in
		// order.
		TreeSet<String> found = new TreeSet<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// The cast turns the stream into an Iterable so a plain loop can read it, letting the
			// IOException from readString propagate as it could not from a forEach lambda.
			for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
				Matcher m = p.matcher(Files.readString(f));
				while (m.find()) {
					found.add(m.group(1));
				}
			}
		}
		return found;
	}

	@Test
	void everyKeyTheGuiReadsIsInBothLanguages() throws IOException {
		// Only keys written literally inside getString(...) are matched, with whitespace allowed
		// before the call; keys built at run time are not seen.
		TreeSet<String> keys = scan(Pattern.compile("getRsb\\(\\)\\s*\\.getString\\(\"([^\"]*)\"\\)"));
		assertTrue(keys.size() > 100 && keys.contains("speermonitor") && keys.contains(""), keys.toString());
		for (Language lang : Language.values()) {
			UIEnv.setRsb(lang.getFileName());
			ResourceBundle rsb = UIEnv.getRsb();
			List<String> missing = new ArrayList<>();
			for (String k : keys) {
				if (!rsb.containsKey(k) || rsb.getString(k).isBlank()) {
					missing.add(k);
				}
			}
			assertEquals(List.of(), missing, lang.name());
			// each language has its own text; the Chinese one is read as UTF-8, not as Latin-1
			assertEquals(lang == Language.EN_US ? "Settings" : "设置", rsb.getString("settings"));
		}
	}

	@Test
	void everyImageTheGuiLoadsIsThere() throws IOException {
		TreeSet<String> paths = scan(Pattern.compile("\"(/assets/[^\"]+)\""));
		assertTrue(paths.contains("/assets/KLALB2.png") && paths.size() >= 15, paths.toString());
		for (String p : paths) {
			try (InputStream in = UIEnv.class.getResourceAsStream(p)) {
				assertNotNull(in, p);
				// ImageIO.read returns null when no reader can decode the stream, so a non-null
				// result means the image decodes.
				assertNotNull(ImageIO.read(in), p);
			}
		}
	}

	@Test
	void dialRangesBlendBetweenStopsAndClampOutside() {
		// RANGE_1: green up to 0.5, yellow at 0.8, red at 1
		assertEquals(Color.GREEN, UIEnv.RANGE_1.getColor(-1f));
		assertEquals(Color.GREEN, UIEnv.RANGE_1.getColor(0.3f));
		// 0.62 lies 0.4 of the way from 0.5 to 0.8, so the red channel goes from 0 to 0.4 × 255 =
		// 102.
		assertEquals(new Color(102, 255, 0), UIEnv.RANGE_1.getColor(0.62f));
		assertEquals(Color.RED, UIEnv.RANGE_1.getColor(1.5f));
		// RANGE_4 from red (0.1) toward black (1)
		assertEquals(new Color(102, 0, 0), UIEnv.RANGE_4.getColor(0.64f));
	}
}
