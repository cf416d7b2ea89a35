/*
 * Channel counterpart of SocketBridge: two ChannelBridges copy A to B and B to A, each on its own
 * thread. runTask waits until both copies end or either channel closes, then closes both channels,
 * so the channels belong to the bridge once it runs.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.LockSupport;

import org.zenrovel.io.Task;

public class SocketChannelBridge extends Task{

  protected SocketChannel channelA;
  protected SocketChannel channelB;
  protected ChannelBridge bridgeAB;
  protected ChannelBridge bridgeBA;

  public ChannelBridge getBridgeAB() {
    return bridgeAB;
  }

  public ChannelBridge getBridgeBA() {
    return bridgeBA;
  }


  public SocketChannelBridge(SocketChannel a, SocketChannel b) throws IOException {
    channelA = a;
    channelB = b;
    createStreamChannelBridge();
  }

  /**
   * Runs in the constructor; subclasses can override it to build different bridges over the same
   * two channels.
   */
  protected void createStreamChannelBridge() throws IOException {
    bridgeAB = new ChannelBridge(channelA,channelB);
    bridgeBA = new ChannelBridge(channelB,channelA);
  }


  @Override
  protected void runTask() {
    try {
      Thread ta =
          bridgeAB.runAtNewThread("SocketBridge A->B thread");
      Thread tb =
          bridgeBA.runAtNewThread("SocketBridge B->A thread");
      // Wait until both directions have finished or either channel is closed
      while (((ta.isAlive() || tb.isAlive()) && channelA.isOpen())
          && channelB.isOpen()) {
        // Polls every 1 ms instead of joining, so a channel closed elsewhere also ends the wait.
        LockSupport.parkNanos(1000000);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        // Both channels are closed even when only one direction finished, so a half-closed pair is
        // not left open.
        channelA.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        channelB.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

  public SocketChannel getA() {
    return channelA;
  }

  public SocketChannel getB() {
    return channelB;
  }
  

}
