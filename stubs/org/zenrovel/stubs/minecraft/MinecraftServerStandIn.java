/*
 * Accepts loopback connections on a non-daemon thread and serves each one on its own daemon
 * thread, which reads the handshake frame and then either answers status and ping frames or echoes
 * raw bytes.
 */
package org.zenrovel.stubs.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for a Minecraft server, which is a host program and is not rebuilt. It is not the
 * project's code and does not use it.
 * <p>
 * Listens on a loopback port (default 25565). It answers the server-list ping (handshake, status
 * request with a JSON carrying version, players and description, ping/pong, then close), and after
 * a login handshake echoes every byte it receives. No legacy 0xFE ping, encryption or
 * compression.
 * <p>
 * Usage: {@code java org.zenrovel.stubs.minecraft.MinecraftServerStandIn [port]}
 */
public class MinecraftServerStandIn {

	/**
	 * The status is fixed: it always reports zero players online and has no player sample or
	 * favicon, whereas a real server reports its actual state.
	 */
	public static final String STATUS_JSON = "{\"version\":{\"name\":\"1.20.4\",\"protocol\":765},"
			+ "\"players\":{\"max\":20,\"online\":0},\"description\":{\"text\":\"stand-in\"}}";

	public static void main(String[] args) throws IOException {
		ServerSocket ss = start(args.length > 0 ? Integer.parseInt(args[0]) : 25565);
		System.out.println("Minecraft server stand-in on " + ss.getLocalSocketAddress());
	}

	/**
	 * Starts listening on 127.0.0.1:port (0 for any free port) and serves in daemon threads; close
	 * the returned socket to stop.
	 */
	public static ServerSocket start(int port) throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					Thread c = new Thread(() -> serve(s), "stand-in connection");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "stand-in accept");
		t.start();
		return ss;
	}

	private static void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			DataInputStream hs = frame(in);
			if (hs == null || readVarInt(hs) != 0)
				return;
			readVarInt(hs); // protocol version
			hs.skipNBytes(readVarInt(hs)); // host
			hs.readUnsignedShort(); // port
			// Any next state other than 1 goes to the echo, whereas a real server runs the login
			// sequence for state 2 and disconnects on states it does not know.
			if (readVarInt(hs) == 1) {
				DataInputStream f;
				while ((f = frame(in)) != null) {
					int id = readVarInt(f);
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					DataOutputStream b = new DataOutputStream(body);
					if (id == 0) {
						writeVarInt(b, 0);
						byte[] json = STATUS_JSON.getBytes(StandardCharsets.UTF_8);
						writeVarInt(b, json.length);
						b.write(json);
					} else if (id == 1) {
						writeVarInt(b, 1);
						b.writeLong(f.readLong());
					} else {
						return;
					}
					DataOutputStream o = new DataOutputStream(out);
					writeVarInt(o, body.size());
					body.writeTo(o);
					o.flush();
					if (id == 1)
						return;
				}
			} else {
				in.transferTo(new EchoOut(out));
			}
		} catch (IOException e) {
			// the peer went away
		}
	}

	/** Flushes after every write so the echo is immediate. */
	private static class EchoOut extends OutputStream {
		private final OutputStream out;

		EchoOut(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			out.flush();
		}
	}

	/** Reads one length-prefixed frame, or returns null at end of stream. */
	private static DataInputStream frame(DataInputStream in) throws IOException {
		int first = in.read();
		if (first < 0)
			return null;
		int length = first & 0x7F;
		if ((first & 0x80) != 0)
			length |= readVarInt(in) << 7;
		byte[] f = new byte[length];
		in.readFully(f);
		return new DataInputStream(new ByteArrayInputStream(f));
	}

	private static int readVarInt(DataInputStream in) throws IOException {
		int v = 0;
		for (int i = 0; i < 5; i++) {
			int b = in.readUnsignedByte();
			v |= (b & 0x7F) << (7 * i);
			if ((b & 0x80) == 0)
				return v;
		}
		throw new IOException("VarInt too long");
	}

	private static void writeVarInt(DataOutputStream out, int v) throws IOException {
		while ((v & ~0x7F) != 0) {
			out.write((v & 0x7F) | 0x80);
			v >>>= 7;
		}
		out.write(v);
	}
}
