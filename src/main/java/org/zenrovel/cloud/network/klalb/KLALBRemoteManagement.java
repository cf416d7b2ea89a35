/*
 * Serves a local management endpoint that handles one exchange per connection. The client sends a
 * UTF-8 JSON request and shuts down its output, then gets one JSON reply before the socket is
 * closed. The listener callback reads the whole request, passes it to processSignal and writes the
 * result back. processSignal dispatches on the "REQ" field and echoes it under "RSP". Depending on
 * the type, it reads or edits the controller's line and self-line tables, holding each list's
 * monitor while it is used.
 */
package org.zenrovel.cloud.network.klalb;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.List;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.SocketListener;
import org.zenrovel.cloud.network.ipv6.IPv6NetworkLink;
import org.zenrovel.cloud.network.monitor.LinkStatus;

/**
 * 远程管理。
 */
public class KLALBRemoteManagement {
	/**
	 * Created in the constructor and stopped by close().
	 */
	SocketListener listener;
	private KLALBProxySystem klalbProxySystem;

	public KLALBRemoteManagement(KLALBProxySystem klalbProxySystem) throws IOException {
		this(klalbProxySystem, new MultipurposeSocketAddress("127.9.9.9", 49573));
	}

	public KLALBRemoteManagement(KLALBProxySystem klalbProxySystem, MultipurposeSocketAddress listen)
			throws IOException {
		this.klalbProxySystem = klalbProxySystem;
		listener = new SocketListener(listen);
		listener.setCon(client -> {
			try {
				// readAllBytes reads until end of stream, so the client must shut down its output
				// to end the request. If nothing arrives for 10 s, a SocketTimeoutException (an
				// IOException) is thrown and caught below.
				client.setSoTimeout(10000);
				byte[] input = client.getInputStream().readAllBytes();
				client.shutdownInput();
				String req = new String(input, Charset.forName("UTF-8"));
				System.out.println("远程管理请求：" + req);
				// Only IOException is caught, so a JSON or field error thrown by processSignal
				// propagates out of the handler; the finally block still closes the client.
				String rsp = processSignal(req);
				System.out.println("远程管理响应：" + rsp);
				client.getOutputStream().write(rsp.getBytes(Charset.forName("UTF-8")));
				client.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the client socket on every path, including failed
				// reads and writes.
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	public KLALBProxySystem getKlalbProxySystem() {
		return klalbProxySystem;
	}
	/**
	 * Example: {"REQ":"GETSELFLINES"} yields {"RSP":"GETSELFLINES","table":["..."]}. A top-level
	 * value that is not an object fails the cast, and a missing "REQ" fails on the null primitive.
	 */
	private String processSignal(String req) {
		JsonObject jreq = (JsonObject) new JsonParser().parse(req);
		JsonObject jrsp = new JsonObject();
		String reqt = jreq.getAsJsonPrimitive("REQ").getAsString();
		jrsp.addProperty("RSP", reqt);
		// Arrow cases do not fall through. An unknown type gets a reply that holds only "RSP".
		switch (reqt) {
		case "GETLINES" -> {
			JsonArray lines = new JsonArray();
			List<IPv6NetworkLink> lineslist = klalbProxySystem.getKlalbController().getLines();
			// Holding the list's monitor keeps writers that lock the same list from changing it
			// during the loop.
			synchronized (lineslist) {
				for (IPv6NetworkLink link : lineslist) {
					// Only KLALBRemoteLink entries that have a socket address are reported; other
					// link types and unaddressed remote links are skipped.
					if (link instanceof KLALBRemoteLink klalbRemoteLine) {
						if (klalbRemoteLine.getSocketAddress() == null)
							continue;
						JsonObject jklbrl = new JsonObject();
						jklbrl.addProperty("ipport", klalbRemoteLine.getSocketAddress().toString());
						jklbrl.addProperty("state", LinkStatus.stateToString(klalbRemoteLine.getState()));
						jklbrl.addProperty("Vaddr", klalbRemoteLine.getRemoteVaddr().getAddress().toString());
						// "upload" maps to the monitor's out-side values and "download" to its
						// in-side values throughout.
						jklbrl.addProperty("uploadspeed", klalbRemoteLine.getMonitor().getOutSpeed());
						jklbrl.addProperty("downloadspeed", klalbRemoteLine.getMonitor().getInSpeed());
						jklbrl.addProperty("uploadtraffic", klalbRemoteLine.getMonitor().getOutTraffic());
						jklbrl.addProperty("downloadtraffic", klalbRemoteLine.getMonitor().getInTraffic());
						jklbrl.addProperty("uploaddelay", klalbRemoteLine.getMonitor().getOutDelay());
						jklbrl.addProperty("downloaddelay", klalbRemoteLine.getMonitor().getInDelay());
						jklbrl.addProperty("uploaddelaymin", klalbRemoteLine.getMonitor().getOutDelayMin());
						jklbrl.addProperty("downloaddelaymin", klalbRemoteLine.getMonitor().getInDelayMin());
						lines.add(jklbrl);
					}
				}
			}
			jrsp.add("table", lines);
		}
		case "GETSELFLINES" -> {
			JsonArray selfLines = new JsonArray();
			List<MultipurposeSocketAddress> selflineslist = klalbProxySystem.getKlalbController().getSelflineTable();
			synchronized (selflineslist) {
				for (MultipurposeSocketAddress multipurposeSocketAddress : selflineslist) {
					selfLines.add(new JsonPrimitive(multipurposeSocketAddress.toString()));
				}
			}
			jrsp.add("table", selfLines);
		}
		case "ADDSELFLINE" -> {
			String mips = jreq.getAsJsonPrimitive("ipport").getAsString();
			List<MultipurposeSocketAddress> addSelfLines = klalbProxySystem.getKlalbController().getSelflineTable();
			synchronized (addSelfLines) {
				addSelfLines.add(new MultipurposeSocketAddress(mips));
			}
		}
		case "REMOVESELFLINE" -> {
			String mipsr = jreq.getAsJsonPrimitive("ipport").getAsString();
			List<MultipurposeSocketAddress> removeSelfLines = klalbProxySystem.getKlalbController().getSelflineTable();
			synchronized (removeSelfLines) {
				// List.remove(Object) drops the first element equal to the parsed address, so this
				// depends on MultipurposeSocketAddress equality; an absent address leaves the
				// table unchanged.
				removeSelfLines.remove(new MultipurposeSocketAddress(mipsr));
			}
		}
		case "ADDLINE" -> {
			String mip = jreq.getAsJsonPrimitive("ipport").getAsString();
			// The controller resolves the remote virtual address for the given ip:port. On timeout
			// the error is only printed, and the reply carries "RSP" without "Vaddr".
			try {
				jrsp.addProperty("Vaddr", klalbProxySystem.getKlalbController()
						.getRemoteVaddrBySocketAddress(new MultipurposeSocketAddress(mip)).getHostAddress());
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			}
		}
		case "GETLINKMONITOR" -> {
			jrsp.addProperty("uploadspeed", klalbProxySystem.getKlalbController().getLinkMonitor().getOutSpeed());
			jrsp.addProperty("downloadspeed", klalbProxySystem.getKlalbController().getLinkMonitor().getInSpeed());
			jrsp.addProperty("uploadtraffic", klalbProxySystem.getKlalbController().getLinkMonitor().getOutTraffic());
			jrsp.addProperty("downloadtraffic", klalbProxySystem.getKlalbController().getLinkMonitor().getInTraffic());
		}
		case "OPENMONITORUI" -> {
			klalbProxySystem.getKLALBGUI().setVisible(true);
		}
		default -> System.out.println("未知请求类型：" + reqt);
		}
		return jrsp.toString();
	}

	/**
	 * Stops the listener so no further management requests are accepted.
	 */
	public void close() {
		listener.close();
	}

}
