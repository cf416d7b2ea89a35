/*
 * Holds a scan range whose text form is resolved through MinecraftServerAddress.findAddress rather
 * than the base class parsing; the other two constructors pass straight to ScanRange.
 */
package org.zenrovel.cloud.network.minecraft;

import java.net.UnknownHostException;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.scanner.InetAddressRange;
import org.zenrovel.cloud.network.scanner.PortRange;
import org.zenrovel.cloud.network.scanner.ScanRange;

public class MinecraftServerScanRange extends ScanRange {

	public MinecraftServerScanRange(InetAddressRange addressRange, PortRange portRange) {
		super(addressRange, portRange);
	}

	public MinecraftServerScanRange(MultipurposeSocketAddress begin, MultipurposeSocketAddress end) throws UnknownHostException {
		super(begin, end);
	}

	public MinecraftServerScanRange(String range) throws UnknownHostException {
		super(range);
	}

	@Override
	protected void setMsaString(String range) throws UnknownHostException {

		MultipurposeSocketAddress begin;
		MultipurposeSocketAddress end;
		// Splits on "~": "a~b" gives begin a and end b, while text with no "~" gives one part, so
		// begin and end resolve from the same text into a one-address range; parts after a second
		// "~" are ignored.
		String[] sp = range.split("~");
		begin = MinecraftServerAddress.findAddress(sp[0]);
		if (sp.length > 1) {
			end = MinecraftServerAddress.findAddress(sp[1]);
		} else {
			end = MinecraftServerAddress.findAddress(sp[0]);
		}

		setMsa(begin, end);
	}

}
