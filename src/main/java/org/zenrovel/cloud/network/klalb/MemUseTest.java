/*
 * Waits one second, prints the JVM's total, max and free memory in bytes, then spins forever.
 */
package org.zenrovel.cloud.network.klalb;

public class MemUseTest {

	public static void main(String[] args) throws InterruptedException {
		Thread.sleep(1000);
		Runtime r = Runtime.getRuntime();
		System.out.println("total:" + r.totalMemory() + " max:" + r.maxMemory() + " free:" + r.freeMemory());
		while (true) {
		}
	}

}
