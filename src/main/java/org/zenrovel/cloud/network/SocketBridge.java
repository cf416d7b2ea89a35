/*
 * Joins two sockets into a two-way relay: one StreamBridge copies A's input to B's output and the
 * other copies B's input to A's output, each on its own thread. runTask waits on both and then
 * closes both sockets, so the sockets belong to the bridge once it runs.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.LockSupport;

import org.zenrovel.io.Task;

public class SocketBridge extends Task{

  protected Socket socketA;
  protected Socket socketB;
  protected StreamBridge bridgeAB;
  protected StreamBridge bridgeBA;

  public StreamBridge getBridgeAB() {
    return bridgeAB;
  }

  public StreamBridge getBridgeBA() {
    return bridgeBA;
  }


  public SocketBridge(Socket a, Socket b) throws IOException {
    socketA = a;
    socketB = b;
    createStreamBridge();
  }

  
  /**
   * Runs in the constructor, so both sockets must already be connected; subclasses can override it
   * to put other streams in place.
   */
  protected void createStreamBridge() throws IOException {
    bridgeAB = new StreamBridge(socketA.getInputStream(), socketB.getOutputStream());
    bridgeBA = new StreamBridge(socketB.getInputStream(), socketA.getOutputStream());
  }

  @Override
  protected void runTask() {
    try {
      Thread ta =
          bridgeAB.runAtNewThread("SocketBridge A->B thread");
      Thread tb =
          bridgeBA.runAtNewThread("SocketBridge B->A thread");
      // Wait until both directions have finished or either socket is closed
      while (((ta.isAlive() || tb.isAlive()) && !socketA.isClosed())
          && !socketB.isClosed()) {
        // Polls every 1,000,000 ns (1 ms) instead of joining the threads, so a socket closed
        // elsewhere also ends the wait.
        LockSupport.parkNanos(1000000);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        // Closing both sockets makes any read still blocked in a copying thread fail, which ends
        // that thread.
        socketA.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        socketB.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

  public Socket getA() {
    return socketA;
  }

  public Socket getB() {
    return socketB;
  }
  

}
