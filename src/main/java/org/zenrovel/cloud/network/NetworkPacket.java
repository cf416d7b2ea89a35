/*
 * Base for packets that report their total length and move themselves to and from byte channels,
 * sharing one static buffer allocator.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public abstract class NetworkPacket {
  
  public static final ByteBufferAllocator bufferAllocator = new ByteBufferAllocator(true);

  public abstract long getTotalLength();

  public abstract void writeToChannel(WritableByteChannel dout) throws IOException;

  public abstract void readFromChannel(ReadableByteChannel din, long position) throws IOException;
  
  /**
   * Passes -1 when the caller has no position.
   */
  public void readFromChannel(ReadableByteChannel din) throws IOException {
    readFromChannel(din,-1);
  }

  protected abstract boolean needEndPosition();


}
