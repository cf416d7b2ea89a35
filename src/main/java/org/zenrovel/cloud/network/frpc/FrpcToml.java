/*
 * Toml subclass whose parsing constructors read the given file, stream, reader or string with a
 * fresh Toml and print the resulting map to standard output. The no-argument constructor just
 * calls the parent.
 */
package org.zenrovel.cloud.network.frpc;

import com.moandjiezana.toml.Toml;
import com.moandjiezana.toml.TomlWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.ini4j.InvalidFileFormatException;

public class FrpcToml extends Toml {

	public FrpcToml() {
		super();
	}

	public FrpcToml(File input) throws IOException, InvalidFileFormatException {
		super();
		// Parses into a separate local Toml instance rather than into this object, then prints its
		// map.
		Toml toml = new Toml().read(input);
		System.out.println(toml.toMap());
	}

	public FrpcToml(InputStream inputStream) throws IOException, InvalidFileFormatException {
		super();
		Toml toml = new Toml().read(inputStream);
		System.out.println(toml.toMap());
	}

	public FrpcToml(Reader reader) throws IOException, InvalidFileFormatException {
		super();
		Toml toml = new Toml().read(reader);
		System.out.println(toml.toMap());
	}

	public FrpcToml(String input) throws InvalidFileFormatException {
		super();
		Toml toml = new Toml().read(input);
		System.out.println(toml.toMap());
	}

	/**
	 * Reads a local file (system property klalb.frpc.toml, by default the author's Windows path) and prints its map, then prints it back as TOML.
	 */
	public static void main(String[] args) throws IOException {
		Toml toml = new Toml().read(new File(System.getProperty("klalb.frpc.toml", "C:\\user_files\\coding\\java\\KLALB\\frpc\\frpc.toml")));
		System.out.println(toml.toMap());
		// Re-serializes the parsed map so the printed TOML can be compared with the map printed
		// above.
		TomlWriter writer = new TomlWriter();
		System.out.println(writer.write(toml.toMap()));
	}
	
}
