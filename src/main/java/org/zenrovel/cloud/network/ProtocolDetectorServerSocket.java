/*
 * Wraps a server socket so each accepted connection comes back as a ProtocolDetectorSocket whose
 * protocol stack is filled, before accept returns, with what a ProtocolDetector finds in the first
 * bytes read. The detector can be swapped at any time through the setter.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ProtocolDetectorServerSocket extends FilterServerSocket {

  public ProtocolDetectorServerSocket(ServerSocket serversocket) throws IOException {
    super(serversocket);

    protocolDetector = ProtocolDetector.getNewDefaultDetector();
  }
  
  public ProtocolDetectorServerSocket(ServerSocket serversocket, ProtocolDetector protocolDetector) throws IOException {
    super(serversocket);

    this.protocolDetector = protocolDetector;
  }
  
  public void setProtocolDetector(ProtocolDetector protocolDetector) {
    this.protocolDetector = protocolDetector;
  }

  public ProtocolDetector getProtocolDetector() {
    return protocolDetector;
  }
  
  private ProtocolDetector protocolDetector;

  @Override
  public ProtocolDetectorSocket accept() throws IOException {
    // The cast holds because socketFilterFunction wraps every raw socket in a
    // ProtocolDetectorSocket.
    ProtocolDetectorSocket s = (ProtocolDetectorSocket) super.accept();

    // Use a short read timeout while detecting the protocol, then restore the original one
    int sot = s.getSoTimeout();
    // Limits each read the detector makes to 200 ms.
    s.setSoTimeout(200);
    InputStream ins = s.getInputStream();
    ProtocolStack psd = protocolDetector.detect(ins);
    s.setSoTimeout(sot);
    // Detected protocols are added to whatever the socket's stack already holds.
    s.getProtocolStack().addAll(psd);
    return s;
  }

  /**
   * Each raw accepted socket is wrapped here, which is what makes the cast in accept valid.
   */
  @Override
  protected ProtocolDetectorSocket socketFilterFunction(Socket accept) {
    return new ProtocolDetectorSocket(accept);
  }

}
