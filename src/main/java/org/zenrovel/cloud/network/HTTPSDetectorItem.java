package org.zenrovel.cloud.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HTTPSDetectorItem implements ProtocolDetectorItem {

	@Override
	public Protocol apply(InputStream input) {
		try {
			DataInputStream din = new DataInputStream(input);
			// 0x1603: TLS handshake record type followed by the major version byte
			if ((din.readShort() == 5635)) {
				return new Protocol("HTTPS");
			}
			return null;
		} catch (IOException e) {
			return null;
		}
	}

}
