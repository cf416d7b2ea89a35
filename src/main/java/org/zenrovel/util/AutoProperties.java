/*
 * Loads a UTF-8 properties file on top of a set of defaults and writes it back whenever the file
 * was absent or lacked a default key, so afterwards the file holds every default key while keeping
 * any value it already had.
 */
package org.zenrovel.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Properties kept in a file. The file is loaded; when it is missing, or lacks a key of the
 * defaults, the defaults are added and the file is written back, so the user finds every key
 * there to edit.
 */
public class AutoProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public AutoProperties(File file, Properties defaults) throws IOException {
		// The defaults also back getProperty lookups, but containsKey sees only loaded and set
		// entries, so the loop below still finds keys the file lacks.
		super(defaults);
		if (file.exists()) {
			try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				load(r);
			}
		}
		// Starts true for an absent file, so even empty defaults create the file; a key loaded
		// from the file is never overwritten by its default.
		boolean missing = !file.exists();
		for (String key : defaults.stringPropertyNames()) {
			if (!containsKey(key)) {
				setProperty(key, defaults.getProperty(key));
				missing = true;
			}
		}
		if (missing) {
			try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				store(w, null);
			}
		}
	}
}
