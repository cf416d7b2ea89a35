/*
 * Starts an NTP endpoint bound to UDP port 123 on all IPv4 addresses, after syncing the context
 * clock to system time, with no peers. It only answers incoming requests, and its receive thread
 * keeps the process alive after main returns.
 */
package org.zenrovel.cloud.network.ntp;

import java.io.IOException;
import java.net.UnknownHostException;

import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;

public class TestNTP1 {
	public static void main(String[] args) throws UnknownHostException, IOException {
		// create a high accuracy clock
		HighAccuracyClock hac = new HighAccuracyClock();

		// create a context of ntp
		NTPContext context = new NTPContext(hac);
		
		// auto sync to local time
		context.syncToSystem();
		
		System.out.println(context);

		// create a ntp protocol
		// the ntp protocol can manage all peers of same context
		// it auto start too.
		new NTPv4Protocol(context, new MultipurposeSocketAddress("{UDP}0.0.0.0:123"));
	}
}
