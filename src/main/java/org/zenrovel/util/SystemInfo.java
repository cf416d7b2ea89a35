/*
 * Reports the operating system name from the JVM's os.name system property, read anew on each
 * call.
 */
package org.zenrovel.util;

/**
 * Facts about the host the JVM runs on.
 */
public class SystemInfo {

	public SystemInfo() {
	}

	/**
	 * @return the operating system name, as in the "os.name" system property (e.g. "Windows 11",
	 *         "Linux")
	 */
	public String getOsName() {
		return System.getProperty("os.name");
	}
}
