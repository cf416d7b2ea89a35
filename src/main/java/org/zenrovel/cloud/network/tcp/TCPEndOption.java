/*
 * TCP end-of-option-list option, kind 0, occupying one byte. Reading consumes nothing more, and
 * writing emits only the kind byte held in the header buffer.
 */
package org.zenrovel.cloud.network.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

class TCPEndOption extends TCPOptionTLV {

	public TCPEndOption(final ByteBuffer header) {
		super(header, false);
		setHeaderLength(1);
	}

	public static final int END_OF_OPTION_LIST = 0;

	@Override
	public void readFromChannel(final ReadableByteChannel din, final long length) throws IOException {
	}

	@Override
	public void writeToChannel(final WritableByteChannel dto) throws IOException {
		// The absolute slice(0, 1) writes the kind byte whatever the header's position is.
		this.header.limit(1);
		dto.write(this.header.slice(0, 1));
	}

	@Override
	public long getTotalLength() {
		return 1;
	}
}
