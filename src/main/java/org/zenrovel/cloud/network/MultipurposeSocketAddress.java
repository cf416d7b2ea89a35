/*
 * Describes a network endpoint as a host, a port, a socket-type key and an optional protocol
 * stack, parsed from text such as "{UDP}[::1]:8080(http)" and written back in the same form by
 * toString. The type key picks a SocketType from a static register shared by all instances, and
 * its factories create the client sockets, channels, server sockets and datagram sockets aimed at
 * or bound to this address. Every connect and listen method looks the type up first, so the type
 * must be registered before those calls; a factory the SocketType lacks gives
 * UnsupportedOperationException. The Gson adapters at the end carry the address as its string
 * form.
 */
package org.zenrovel.cloud.network;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimerTask;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public class MultipurposeSocketAddress implements Serializable {

  /**
   * Shared by all instances; the getter hands out this live map, so callers can register further
   * type keys next to "TCP" and "UDP".
   */
  private static final Map<String, SocketType> socketTypeRegister = new HashMap<>();
  public static Map<String, SocketType> getSocketTypeRegister() {
    return socketTypeRegister;
  }

  /**
   * Key into socketTypeRegister; "TCP" is the default and is the one value toString leaves out.
   */
  private String type;

  static {
    // TCP gets all four stream factories, while UDP is built from the two datagram factories
    // alone.
    socketTypeRegister.put("TCP",
        new SocketType(new DefaultSocketFactory(), new DefaultServerSocketFactory(),
            new DefaultSocketChannelFactory(), new DefaultServerSocketChannelFactory()));
    socketTypeRegister.put("UDP", new SocketType(new DefaultDatagramSocketFactory(),
        new DefaultDatagramServerSocketFactory()));

    // The field is declared further down without an initializer, so this assignment stands; giving
    // that declaration an initializer would overwrite it, because static initializers run in
    // textual order.
    tmoTimer = new TimeoutTimer();
  }

  private static final long serialVersionUID = 1L;

  private String host;

  /**
   * Only the string constructor adds to this stack, and it adds at most one protocol; every other
   * constructor leaves it empty.
   */
  private ProtocolStack ps = new ProtocolStack();

  private int port;

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal addresses hash alike.
    return Objects.hash(host, port, ps, type);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MultipurposeSocketAddress other = (MultipurposeSocketAddress) obj;
    if (Objects.equals(host, other.host) && port == other.port && Objects.equals(ps, other.ps)
        && Objects.equals(type, other.type))
      return true;
    return false;
  }

  public boolean equals2(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MultipurposeSocketAddress other = (MultipurposeSocketAddress) obj;
    InetAddress addra = null, addrb = null;
    try {
      addra = InetAddress.getByName(host);
    } catch (UnknownHostException e) {
    }
    try {
      addrb = InetAddress.getByName(other.host);
    } catch (UnknownHostException e) {
    }
    boolean hostequals = Objects.equals(addra, addrb);
    if (hostequals && port == other.port && Objects.equals(ps, other.ps)
        && Objects.equals(type, other.type))
      return true;
    return false;
  }

  /**
   * Text without a "{type}" prefix gets the type "TCP".
   */
  public MultipurposeSocketAddress(String hostport) {
    this(hostport, "TCP");
  }

  /**
   * Trace of "{UDP}[::1]:8080(http)": type "UDP", rest "[::1]:8080(http)"; the last colon splits
   * off "8080(http)", the host "[::1]" loses its brackets to "::1", protocol "http" is pushed and
   * port becomes 8080. Text with no colon makes the substring at the next steps throw
   * StringIndexOutOfBoundsException.
   */
  public MultipurposeSocketAddress(String hostport, String defaulttype) {
    // Trimmed first so leading blanks do not hide the "{" prefix.
    hostport = hostport.trim();
    if (hostport.startsWith("{")) {
      int i = hostport.indexOf("}");
      if (i == -1)
        throw new IllegalArgumentException("missing }");
      type = hostport.substring(1, i);
      hostport = hostport.substring(i + 1);
    } else {
      type = defaulttype;
    }

    // The last colon is taken so the colons inside an IPv6 literal stay in the host part.
    int index = hostport.lastIndexOf(":");
    host = hostport.substring(0, index);
    // Brackets are dropped so an IPv6 literal is stored bare; toString puts them back whenever the
    // host contains a colon.
    host = host.replace("[", "");
    host = host.replace("]", "");
    String tps = hostport.substring(index + 1);
    // The protocol name runs from the first "(" to the last ")" of the port part, and only the
    // digits before "(" are parsed as the port.
    int v = tps.indexOf("(");
    if (v != -1) {
      ps.add(new Protocol(tps.substring(v + 1, tps.lastIndexOf(")"))));
      tps = tps.substring(0, v);
    }
    // Non-digit text throws NumberFormatException; negatives are rejected next, and the upper
    // bound is left to the socket calls.
    port = Integer.parseInt(tps);
    if (port < 0)
      throw new IllegalArgumentException("port < 0");
  }

  public MultipurposeSocketAddress(String host, int port) {
    this("TCP", host, port);
  }

  /**
   * Stores the values as given with an empty protocol stack and no checks.
   */
  public MultipurposeSocketAddress(String type, String host, int port) {
    this.host = host;
    this.port = port;
    this.type = type;
  }

  public MultipurposeSocketAddress(InetSocketAddress remoteSocketAddress) {
    this("TCP", remoteSocketAddress);
  }

  /**
   * Keeps the numeric address text, so the InetSocketAddress must be resolved, since getAddress()
   * returns null otherwise.
   */
  public MultipurposeSocketAddress(String type, InetSocketAddress remoteSocketAddress) {
    this.host = remoteSocketAddress.getAddress().getHostAddress();
    this.port = remoteSocketAddress.getPort();
    this.type = type;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getType() {
    return type;
  }

  /**
   * A new InetSocketAddress resolves the host on each call; a port outside 0..65535 throws
   * IllegalArgumentException.
   */
  public InetSocketAddress getSocketAddress() {
    return new InetSocketAddress(host, port);
  }

  /**
   * Inverse of the string constructor: type "UDP", host "::1", port 8080 and stack ["http"] give
   * "{UDP}[::1]:8080(http)". Only the top protocol is written, so a stack with more than one entry
   * does not survive a round trip.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (!"TCP".equals(type))
      sb.append('{').append(type).append('}');
    if (host.contains(":"))
      sb.append('[').append(host).append("]:").append(port);
    else
      sb.append(host).append(':').append(port);
    if (!ps.isEmpty())
      sb.append('(').append(ps.peek().getName()).append(')');
    return sb.toString();

  }

  /**
   * Binds to the given local address first, then connects with a timeout in milliseconds where 0
   * waits without limit. Any failure closes the new socket before the exception is rethrown, so
   * the caller never receives a half-set-up socket.
   */
  public Socket connectSocket(InetAddress bindip, int bindport, int timeout)
      throws UnknownHostException, IOException {
    SocketFactory sf = socketTypeRegister.get(type).getSocketFactory();
    if (sf == null) {
      throw new UnsupportedOperationException("Socket Unsupported");
    }
    Socket s = sf.createSocket();
    try {
      s.bind(new InetSocketAddress(bindip, bindport));
      s.connect(new InetSocketAddress(host, port), timeout);
    } catch (Exception e) {
      s.close();
      throw e;
    }
    return s;
  }

  /**
   * Same as the method above but the connect blocks with no timeout.
   */
  public Socket connectSocket(InetAddress bindip, int bindport)
      throws UnknownHostException, IOException {
    SocketFactory sf = socketTypeRegister.get(type).getSocketFactory();
    if (sf == null) {
      throw new UnsupportedOperationException("Socket Unsupported");
    }
    Socket s = sf.createSocket();
    try {
      s.bind(new InetSocketAddress(bindip, bindport));
      s.connect(new InetSocketAddress(host, port));
    } catch (Exception e) {
      s.close();
      throw e;
    }
    return s;
  }

  /**
   * Leaves the local address and port to the system and blocks until the connect succeeds or
   * fails.
   */
  public Socket connectSocket() throws UnknownHostException, IOException {
    SocketFactory sf = socketTypeRegister.get(type).getSocketFactory();
    if (sf == null) {
      throw new UnsupportedOperationException("Socket Unsupported");
    }
    Socket s = sf.createSocket();
    try {
      s.connect(new InetSocketAddress(host, port));
    } catch (Exception e) {
      s.close();
      throw e;
    }
    return s;
  }

  /**
   * Lets the system pick the local end and gives up after timeout milliseconds.
   */
  public Socket connectSocket(int timeout) throws UnknownHostException, IOException {
    SocketFactory sf = socketTypeRegister.get(type).getSocketFactory();
    if (sf == null) {
      throw new UnsupportedOperationException("Socket Unsupported");
    }
    Socket s = sf.createSocket();
    try {
      s.connect(new InetSocketAddress(host, port), timeout);
    } catch (Exception e) {
      s.close();
      throw e;
    }
    return s;
  }

  /**
   * SocketChannel.connect takes no timeout, so a TimeoutTimer task is armed after the bind and
   * cancelled in finally on both success and failure; tt stays null when the bind itself throws.
   * The connect is only complete on return if the factory's channel is in blocking mode.
   */
  public SocketChannel connectSocketChannel(InetAddress bindip, int bindport, int timeout)
      throws UnknownHostException, IOException {
    SocketChannelFactory sf = socketTypeRegister.get(type).getSocketChannelFactory();
    if (sf == null) {
      throw new UnsupportedOperationException("Socket Unsupported");
    }
    SocketChannel s = sf.createSocketChannel();
    TimerTask tt = null;
    try {
      s.bind(new InetSocketAddress(bindip, bindport));
      tt = tmoTimer.createTimeOutTask(s, timeout);
      s.connect(new InetSocketAddress(host, port));
    } catch (Exception e) {
      s.close();
      throw e;
    } finally {
      if (tt != null)
        tt.cancel();
    }
    return s;
  }

  /**
   * Bound channel connect with no timeout; a failure closes the channel and rethrows.
   */
  public SocketChannel connectSocketChannel(InetAddress bindip, int bindport)
      throws UnknownHostException, IOException {
    SocketChannelFactory sf = socketTypeRegister.get(type).getSocketChannelFactory();
    if (sf == null) {
      throw new UnsupportedOperationException("Socket Unsupported");
    }
    SocketChannel s = sf.createSocketChannel();
    try {
      s.bind(new InetSocketAddress(bindip, bindport));
      s.connect(new InetSocketAddress(host, port));
    } catch (Exception e) {
      s.close();
      throw e;
    }
    return s;
  }

  /**
   * Unbound channel connect with no timeout.
   */
  public SocketChannel connectSocketChannel() throws UnknownHostException, IOException {
    SocketChannelFactory sf = socketTypeRegister.get(type).getSocketChannelFactory();
    if (sf == null) {
      throw new UnsupportedOperationException("Socket Unsupported");
    }
    SocketChannel s = sf.createSocketChannel();
    try {
      s.connect(new InetSocketAddress(host, port));
    } catch (Exception e) {
      s.close();
      throw e;
    }
    return s;
  }

  /**
   * The timeout task is armed before the try, so it covers the whole connect and is cancelled
   * whichever way the connect ends.
   */
  public SocketChannel connectSocketChannel(int timeout)
      throws UnknownHostException, IOException {
    SocketChannelFactory sf = socketTypeRegister.get(type).getSocketChannelFactory();
    if (sf == null) {
      throw new UnsupportedOperationException("Socket Unsupported");
    }
    SocketChannel s = sf.createSocketChannel();
    TimerTask tt = tmoTimer.createTimeOutTask(s, timeout);
    try {
      s.connect(new InetSocketAddress(host, port));
    } catch (Exception e) {
      s.close();
      throw e;
    } finally {
      if (tt != null)
        tt.cancel();
    }
    return s;
  }

  /**
   * One timer for every instance, created in the static block above.
   */
  private static TimeoutTimer tmoTimer;

  /**
   * Listens on this address's own host and port with a backlog of 50; port 0 lets the system pick
   * a free port.
   */
  public ServerSocket listenServerSocket() throws UnknownHostException, IOException {
    ServerSocketFactory srf = socketTypeRegister.get(type).getServerSocketFactory();
    if (srf == null) {
      throw new UnsupportedOperationException("ServerSocket Unsupported");
    }
    return srf.createServerSocket(port, 50, InetAddress.getByName(host));
  }

  /**
   * Same as above with a caller-chosen backlog.
   */
  public ServerSocket listenServerSocket(int backlog) throws UnknownHostException, IOException {
    ServerSocketFactory srf = socketTypeRegister.get(type).getServerSocketFactory();
    if (srf == null) {
      throw new UnsupportedOperationException("ServerSocket Unsupported");
    }
    return srf.createServerSocket(port, backlog, InetAddress.getByName(host));
  }

  /**
   * Channel form of listenServerSocket, using the register's server channel factory and a backlog
   * of 50.
   */
  public ServerSocketChannel listenServerSocketChannel()
      throws UnknownHostException, IOException {
    ServerSocketChannelFactory srf =
        socketTypeRegister.get(type).getServerSocketChannelFactory();
    if (srf == null) {
      throw new UnsupportedOperationException("ServerSocket Unsupported");
    }
    return srf.createServerSocketChannel(port, 50, InetAddress.getByName(host));
  }

  public ServerSocketChannel listenServerSocketChannel(int backlog)
      throws UnknownHostException, IOException {
    ServerSocketChannelFactory srf =
        socketTypeRegister.get(type).getServerSocketChannelFactory();
    if (srf == null) {
      throw new UnsupportedOperationException("ServerSocket Unsupported");
    }
    ServerSocketChannel sk =
        srf.createServerSocketChannel(port, backlog, InetAddress.getByName(host));
    return sk;
  }

  public boolean isStream() {
    return checkIsStream(type);
  }

  /**
   * The type must be registered, since the lookup result is used without a null check.
   */
  public static boolean checkIsStream(String type) {
    return socketTypeRegister.get(type).isStream();
  }

  /**
   * A datagram connect only fixes the default peer after the local bind; no packet is sent, so an
   * unreachable peer is not detected here.
   */
  public DatagramSocket connectDatagramSocket(InetAddress bindip, int bindport) throws IOException {
    DatagramSocketFactory dgs = socketTypeRegister.get(type).getDatagramSocketFactory();
    if (dgs == null) {
      throw new UnsupportedOperationException("DatagramSocket Unsupported");
    }
    DatagramSocket dgd = dgs.createSocket();
    try {
      dgd.bind(new InetSocketAddress(bindip, bindport));
      dgd.connect(new InetSocketAddress(host, port));
    } catch (Exception e) {
      dgd.close();
      throw e;
    }
    return dgd;
  }

  /**
   * The local end is chosen by the system, unlike the bound form above.
   */
  public DatagramSocket connectDatagramSocket() throws IOException {
    DatagramSocketFactory dgs = socketTypeRegister.get(type).getDatagramSocketFactory();
    if (dgs == null) {
      throw new UnsupportedOperationException("DatagramSocket Unsupported");
    }
    DatagramSocket dgd = dgs.createSocket();
    try {
      dgd.connect(new InetSocketAddress(host, port));
    } catch (Exception e) {
      dgd.close();
      throw e;
    }
    return dgd;
  }

  /**
   * Binds to this address's own host and port, treating it as a local end rather than a remote
   * peer as the connect methods do.
   */
  public DatagramSocket listenDatagramSocket() throws UnknownHostException, IOException {
    DatagramSocketFactory dgs = socketTypeRegister.get(type).getDatagramSocketFactory();
    if (dgs == null) {
      throw new UnsupportedOperationException("DatagramSocket Unsupported");
    }
    DatagramSocket dgd = dgs.createSocket();
    try {
      dgd.bind(new InetSocketAddress(host, port));
    } catch (Exception e) {
      dgd.close();
      throw e;
    }
    return dgd;
  }

  /**
   * Builds a DatagramServerSocket with the same port, backlog of 50 and bind address as
   * listenServerSocket.
   */
  public DatagramServerSocket listenDatagramServerSocket()
      throws UnknownHostException, IOException {
    DatagramServerSocketFactory srf =
        socketTypeRegister.get(type).getDatagramServerSocketFactory();
    if (srf == null) {
      throw new UnsupportedOperationException("DatagramServerSocket Unsupported");
    }
    return srf.createDatagramServerSocket(port, 50, InetAddress.getByName(host));
  }

  public DatagramServerSocket listenDatagramServerSocket(int backlog)
      throws UnknownHostException, IOException {
    DatagramServerSocketFactory srf =
        socketTypeRegister.get(type).getDatagramServerSocketFactory();
    if (srf == null) {
      throw new UnsupportedOperationException("DatagramServerSocket Unsupported");
    }
    DatagramServerSocket sk =
        srf.createDatagramServerSocket(port, backlog, InetAddress.getByName(host));
    return sk;
  }

  public InetAddress getInetAddress() throws UnknownHostException {
    return InetAddress.getByName(host);
  }

  /**
   * Returns every address the host resolves to, where getInetAddress returns only the first.
   */
  public InetAddress[] getAllInetAddress() throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }

  /**
   * Unlike the other methods this one tolerates an unregistered type, returning false; it checks
   * only the client channel factory, not the server one.
   */
  public boolean supportNIO() {
    SocketType stp = socketTypeRegister.get(getType());
    if (stp == null)
      return false;
    if (stp.getSocketChannelFactory() == null)
      return false;
    return true;
  }

  /**
   * Accepts only JSON strings, parsed with the "TCP" default; numbers, objects and null give
   * JsonParseException, while errors from parsing the text itself pass through unchanged.
   */
  public static JsonDeserializer<MultipurposeSocketAddress> getDefaultJsonDeserializer() {
    return new JsonDeserializer<MultipurposeSocketAddress>() {
      @Override
      public MultipurposeSocketAddress deserialize(JsonElement json, Type typeOfT,
          JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonPrimitive()) {
          JsonPrimitive jp = (JsonPrimitive) json;
          if (jp.isString()) {
            return new MultipurposeSocketAddress(jp.getAsString());
          }
        }
        throw new JsonParseException(new StringBuilder("not a string:").append(json).toString());
      }
    };
  }

  /**
   * Writes the toString form, which the deserializer above reads back.
   */
  public static JsonSerializer<MultipurposeSocketAddress> getDefaultJsonSerializer() {
    return new JsonSerializer<MultipurposeSocketAddress>() {
      @Override
      public JsonElement serialize(MultipurposeSocketAddress socketAddress, Type typeOfSrc,
          JsonSerializationContext context) {
        return new JsonPrimitive(socketAddress.toString());
      }
    };
  }

  /**
   * Registers both adapters for the class so a Gson built from this builder reads and writes
   * addresses as plain strings.
   */
  public static void registerToGsonBuilder(GsonBuilder gsonBuilder) {
    gsonBuilder.registerTypeAdapter(MultipurposeSocketAddress.class,
        getDefaultJsonDeserializer());
    gsonBuilder.registerTypeAdapter(MultipurposeSocketAddress.class,
        getDefaultJsonSerializer());
  }

}
