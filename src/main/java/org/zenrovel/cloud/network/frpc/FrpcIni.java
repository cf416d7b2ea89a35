/*
 * Presents an ini4j Ini as a typed view of an frpc client configuration. The "common" section
 * holds the server connection settings, and each other section, named by the tunnel argument,
 * holds the settings of one proxy. Setters store a value under a fixed key and getters read it
 * back, with the int and boolean getters relying on ini4j's type conversion. storeToString and
 * loadFromString move the whole document to and from text, which is how FrpcProcess's main turns
 * the sample into the text it launches frpc with.
 */
package org.zenrovel.cloud.network.frpc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;

public class FrpcIni extends Ini{

	public FrpcIni() {
		super();
	}

	public FrpcIni(File input) throws IOException, InvalidFileFormatException {
		super(input);
	}

	public FrpcIni(InputStream input) throws IOException, InvalidFileFormatException {
		super(input);
	}

	public FrpcIni(Reader input) throws IOException, InvalidFileFormatException {
		super(input);
	}

	public FrpcIni(URL input) throws IOException, InvalidFileFormatException {
		super(input);
	}
	
	/**
	 * Treats the argument as ini content, not as a file name, by wrapping it in a StringReader.
	 */
	public FrpcIni(String ini)throws IOException, InvalidFileFormatException {
		super(new StringReader(ini));
	}

	public void setServerAddr(String addr) {
		// Every common-section setter writes into the section literally named "common", so all of
		// them share one section.
		put("common","server_addr",addr);
	}
	
	public String getServerAddr() {
		// String getters return the stored text unchanged; nothing is validated or trimmed here.
		return get("common","server_addr");
	}
	
	/**
	 * The parameter is named addr but holds the token, stored under "token".
	 */
	public void setToken(String addr) {
		put("common","token",addr);
	}
	
	public String getToken() {
		return get("common","token");
	}
	
	public void setProtocol(String protocol) {
		put("common","protocol",protocol);
	}
	
	public String getProtocol() {
		return get("common","protocol");
	}
	
	public void setServerPort(int port) {
		put("common","server_port",port);
	}
	
	public int getServerPort() {
		// The text value is converted to int by ini4j's typed get; this class adds no parsing of
		// its own.
		return get("common","server_port",int.class);
	}
	
	public void setDnsServer(String dns) {
		put("common","dns_server",dns);
	}
	
	public String getDnsServer() {
		return get("common","dns_server");
	}
	
	public void setConnectServerLocalIp(String connectserverlocalip) {
		put("common","connect_server_local_ip",connectserverlocalip);
	}
	
	public String getConnectServerLocalIp() {
		return get("common","connect_server_local_ip");
	}
	
	
	public void setUser(String user) {
		put("common","user",user);
	}
	
	public String getUser() {
		return get("common","user");
	}
	
	public void setTcpMux(boolean tcpmux) {
		put("common","tcp_mux",tcpmux);
	}
	
	public boolean getTcpMux() {
		return get("common","tcp_mux",boolean.class);
	}
	
	public void setTlsEnable(boolean tlsenable) {
		put("common","tls_enable",tlsenable);
	}
	
	public boolean getTlsEnable() {
		return get("common","tls_enable",boolean.class);
	}
	
	
	/**
	 * The tunnel name is used as the section name, so a new name starts a new section, which
	 * becomes another proxy entry in the stored text.
	 */
	public void setType(String tunnel, String type) {
		put(tunnel,"type",type);
	}
	
	public String getType(String tunnel) {
		return get(tunnel,"type");
	}
	
	public void setLocalIP(String tunnel, String localip) {
		put(tunnel,"local_ip",localip);
	}
	
	public String getLocalIP(String tunnel) {
		return get(tunnel,"local_ip");
	}
	
	public void setLocalPort(String tunnel, int localport) {
		put(tunnel,"local_port",localport);
	}
	
	public int getLocalPort(String tunnel) {
		return get(tunnel,"local_port",int.class);
	}
	
	public void setRemotePort(String tunnel, int remoteport) {
		put(tunnel,"remote_port",remoteport);
	}
	
	public int getRemotePort(String tunnel) {
		return get(tunnel,"remote_port",int.class);
	}
	
	public void setUseEncryption(String tunnel, boolean useencryption) {
		put(tunnel,"use_encryption",useencryption);
	}
	
	public boolean getUseEncryption(String tunnel) {
		return get(tunnel,"use_encryption",boolean.class);
	}
	
	public void setUseCompression(String tunnel, boolean usecompression) {
		put(tunnel,"use_compression",usecompression);
	}
	
	public boolean getUseCompression(String tunnel) {
		return get(tunnel,"use_compression",boolean.class);
	}
	
	public void setSk(String tunnel, String sk) {
		put(tunnel,"sk",sk);
	}
	
	public String getSk(String tunnel) {
		return get(tunnel,"sk");
	}
	
	/**
	 * The parameter is named sk but its value is stored under "role".
	 */
	public void setRole(String tunnel, String sk) {
		put(tunnel,"role",sk);
	}
	
	public String getRole(String tunnel) {
		return get(tunnel,"role");
	}
	
	public void setServerName(String tunnel, String servername) {
		put(tunnel,"server_name",servername);
	}
	
	public String getServerName(String tunnel) {
		return get(tunnel,"server_name");
	}
	
	public void setBindAddr(String tunnel, String bindaddr) {
		put(tunnel,"bind_addr",bindaddr);
	}
	
	public String getBindAddr(String tunnel) {
		return get(tunnel,"bind_addr");
	}
	
	public void setBindPort(String tunnel, int bindport) {
		put(tunnel,"bind_port",bindport);
	}
	
	public int getBindPort(String tunnel) {
		return get(tunnel,"bind_port",int.class);
	}
	
	public void setKeepTunnelOpen(String tunnel, boolean keeptunnelopen) {
		put(tunnel,"keep_tunnel_open",keeptunnelopen);
	}
	
	public boolean getKeepTunnelOpen(String tunnel) {
		return get(tunnel,"keep_tunnel_open",boolean.class);
	}

	/**
	 * Serializes into an in-memory writer; an IOException is only printed, and whatever had been
	 * written by then is still returned.
	 */
	public String storeToString() {
		StringWriter sw=new StringWriter();
		try {
			store(sw);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sw.toString();
	}

	/**
	 * Parses the text into this object; format errors reach the caller as
	 * InvalidFileFormatException, while other IOExceptions are printed and not rethrown.
	 */
	public void loadFromString(String ini) throws InvalidFileFormatException{
		try {
			load(new StringReader(ini));
		}catch(InvalidFileFormatException e) {
			throw e;
		}catch(IOException e) {
			e.printStackTrace();
		}
	}
	
}
