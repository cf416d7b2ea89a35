/*
 * Socket wrapper that carries the protocol stack found for the connection. It guarantees that
 * getInputStream returns a stream supporting mark and reset.
 */
package org.zenrovel.cloud.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class ProtocolDetectorSocket extends FilterSocket {

	public ProtocolDetectorSocket(Socket socket) {
		super(socket);
	}

	/**
	 * 这个是参与协议侦测识别的参考，每一轮有效的协议侦测器都会把协议记录在这里
	 */
	private ProtocolStack protocolStack = new ProtocolStack();

	public ProtocolStack getProtocolStack() {
		return protocolStack;
	}

	private InputStream sin;

	/**
	 * A non-markable stream is wrapped once and cached, so detection and later reads share one
	 * buffered stream and bytes buffered during detection are not lost.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		InputStream spin = super.getInputStream();
		if (spin.markSupported()) {
			return spin;
		}
		// 不支持mark的流包装成可mark的缓冲流
		if (sin == null) {
			sin = new BufferedInputStream(spin, 2048);
		}
		return sin;
	}

}
