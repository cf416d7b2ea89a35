/*
 * Abstract closeable base holding a process-wide map of NetworkService by name. The map is a plain
 * HashMap with no locking.
 */
package org.zenrovel.cloud.network;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

public abstract class Proxy implements Closeable {

	private static Map<String, NetworkService> register = new HashMap<>();

	public static Map<String, NetworkService> getRegister() {
		return register;
	}

}
