package org.zenrovel.cloud.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A channel wrapper that provides buffering capabilities for read and write operations.
 * This implementation uses direct ByteBuffers for its read and write buffers.
 * 
 * @see ReadableByteChannel
 * @see WritableByteChannel
 * @see GatheringByteChannel
 * @see ScatteringByteChannel
 */
public class BufferedChannel implements ReadableByteChannel, WritableByteChannel, ScatteringByteChannel, GatheringByteChannel {
		
	/**
	 * Null when built write-only; the read methods then reach this channel only if bytes are
	 * already buffered.
	 */
	private final ReadableByteChannel inputChannel;

	/**
	 * Null when built read-only; write() stages bytes and flushes into this channel once the
	 * buffer fills.
	 */
	private final WritableByteChannel outputChannel;

	private final ByteBuffer readBuffer;

	private final ByteBuffer writeBuffer;

	private final AtomicBoolean inputShutdown = new AtomicBoolean(false);

	private final AtomicBoolean endOfStream = new AtomicBoolean(false);

	private final AtomicBoolean outputShutdown = new AtomicBoolean(false);
    
    /**
     * Constructs a new read-only BufferedChannel.
     * 
     * @param channel The underlying channel to read from
     * @param bufferSize The size of the read/write buffers
     */
    public BufferedChannel(ReadableByteChannel channel, int bufferSize) {
        this(channel, null, bufferSize);
    }
    
    /**
     * Constructs a new write-only BufferedChannel.
     * 
     * @param channel The underlying channel to write to
     * @param bufferSize The size of the read/write buffers
     */
    public BufferedChannel(WritableByteChannel channel, int bufferSize) {
        this(null,channel,  bufferSize);
    }

    /**
     * Constructs a new BufferedChannel.
     * 
     * @param inputChannel The channel to read from, may be null
     * @param outputChannel The channel to write to, may be null
     * @param bufferSize The size of the read/write buffers
     */
    public BufferedChannel(ReadableByteChannel inputChannel,WritableByteChannel outputChannel, int bufferSize) {
    	this.inputChannel = inputChannel;
    	this.outputChannel = outputChannel;
    	this.readBuffer = ByteBuffer.allocateDirect(bufferSize);
    	this.writeBuffer = ByteBuffer.allocateDirect(bufferSize);
        // The read buffer starts empty, the write buffer starts with full space
        readBuffer.limit(0);
        writeBuffer.clear();
    }
 
    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Once input is marked shut down, by EOF, a read error, close or shutdownInput, every
        // later read throws, except that after EOF an open channel keeps returning -1.
        if (inputShutdown.get()) {
            if (endOfStream.get() && isOpen()) return -1;
            throw new ClosedChannelException();
        }

        if (inputChannel != null &&  !inputChannel.isOpen() && !readBuffer.hasRemaining()) {
            inputShutdown.set(true);
            return handleInputShutdown();
        }

        int totalRead = 0;
        boolean eofEncountered = false;

        // Buffered bytes are handed out first; the underlying channel is read only when the buffer
        // is empty.
        while (dst.hasRemaining() && !eofEncountered) {
            if (readBuffer.hasRemaining()) {
                int bytesToCopy = Math.min(readBuffer.remaining(), dst.remaining());
                // 限制原Buffer的读取范围
                int oldlimit = readBuffer.limit();
                readBuffer.limit(readBuffer.position() + bytesToCopy);
                dst.put(readBuffer);
                // 恢复原Buffer的limit，防止影响后续操作
                readBuffer.limit(oldlimit);
                totalRead += bytesToCopy;
                continue;
            }

            // Once bytes have been copied the call returns them instead of waiting for more.
            if (totalRead > 0) {
                break;
            }

            // Only reached with nothing left in the buffer, so resetting it discards no unread
            // data.
            readBuffer.clear();

            int bytesRead;
			try {
				bytesRead = inputChannel.read(readBuffer);
			} catch (IOException e) {
				// A failed read marks input shut down, so the next call throws
				// ClosedChannelException.
				inputShutdown.set(true);
				throw e;
			}
            // Bytes copied earlier in this call are still returned, and -1 comes only when nothing
            // was copied. The channel is read only when nothing was copied, so EOF returns -1.
            if (bytesRead == -1) {
                inputShutdown.set(true);
                endOfStream.set(true);
                eofEncountered = true;
                continue;
            }

            // A zero-byte read, as from a non-blocking channel with nothing ready, ends the call
            // with what was copied so far, possibly 0.
            if (bytesRead == 0) {
                readBuffer.limit(0);
                break;
            }

            // Makes the freshly read bytes readable for the next loop pass.
            readBuffer.flip();
        }

        if (eofEncountered && totalRead == 0) {
            return -1;
        }

        return totalRead;
    }

    private int handleInputShutdown() throws IOException {
        // 即使输入已关闭,仍然可能有缓冲数据需要返回
        if (readBuffer.hasRemaining()) {
            return readBuffer.remaining();
        }
        return -1;
    }

 	@Override
    public long read(ByteBuffer[] dsts) throws IOException {
        return read(dsts, 0, dsts.length);
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        // Fills each buffer in turn and stops at end of stream, returning the bytes read so far,
        // or -1 if there are none.
        long totalRead = 0;
        for (int i = offset; i < offset + length; i++) {
            ByteBuffer dst = dsts[i];
            if (dst == null) {
                throw new NullPointerException("Destination buffer is null");
            }

            int bytesRead = read(dst);
            if (bytesRead == -1) {
                return totalRead > 0 ? totalRead : -1;
            }
            totalRead += bytesRead;
        }
        return totalRead;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        if (outputChannel != null && !outputChannel.isOpen()) {
            outputShutdown.set(true);
            throw new ClosedChannelException();
        }
        // Counts bytes accepted into the write buffer, not bytes sent.
        int totalWritten = 0;
        while (src.hasRemaining()) {
            if (writeBuffer.hasRemaining()) {
                int bytesToCopy = Math.min(writeBuffer.remaining(), src.remaining());
                // 限制原Buffer的读取范围
                int oldlimit = src.limit();
                src.limit(src.position() + bytesToCopy);
                writeBuffer.put(src);
                // 恢复原Buffer的limit，防止影响后续操作
                src.limit(oldlimit);
                totalWritten += bytesToCopy;
            }

            // Flushing as soon as the buffer is full lets the loop continue. Example: with an
            // 8192-byte buffer, a 20000-byte src causes two flushes and leaves 3616 bytes
            // buffered.
            if (!writeBuffer.hasRemaining()) {
                try {
					flushInternal();
				} catch (IOException e) {
					outputShutdown.set(true);
					throw e;
				}
            }
        }

        return totalWritten;
    }

    @Override
    public long write(ByteBuffer[] srcs) throws IOException {
        return write(srcs, 0, srcs.length);
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        long totalWritten = 0;
        for (int i = offset; i < offset + length; i++) {
            ByteBuffer src = srcs[i];
            if (src == null) {
                throw new NullPointerException("Source buffer is null");
            }

            int bytesWritten = write(src);
            totalWritten += bytesWritten;
        }
        return totalWritten;
    }

    /**
     * 刷新输出缓冲区
     * 
     * @throws IOException 发生I/O错误时
     */
    public void flush() throws IOException {
        // Does nothing once output is marked shut down or when there is no output channel.
        if (outputChannel != null && !outputShutdown.get()) {
            try {
				flushInternal();
			} catch (IOException e) {
				outputShutdown.set(true);
				throw e;
			}
        }
    }

    /**
     * Writes until the buffer is empty and yields on zero-byte writes. The buffer is cleared in
     * finally, so bytes not yet sent when an exception is thrown are dropped.
     */
    private void flushInternal() throws IOException {
        if (writeBuffer.position() > 0) {
            writeBuffer.flip();
            try {
                while (writeBuffer.hasRemaining()) {
                    int written = outputChannel.write(writeBuffer);
                    if (written == 0) {
                        if (!outputChannel.isOpen()) {
                            outputShutdown.set(true);
                            throw new ClosedChannelException();
                        }
                        // 短暂让出CPU,避免忙等待
                        Thread.yield();
                    }
                }
            } finally {
                writeBuffer.clear();
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Keeps the first failure and attaches later ones as suppressed, so both channels are
        // still closed when the flush or the input close fails.
        IOException exception = null;

        // 刷新输出缓冲区
        if (outputChannel != null && !outputShutdown.get() && writeBuffer.position() > 0) {
            try {
                flushInternal();
            } catch (IOException e) {
                exception = e;
            }
        }

        // 关闭读通道
        try {
            if (inputChannel != null) {
                inputChannel.close();
            }
        } catch (IOException e) {
            if (exception == null) {
                exception = e;
            } else {
                exception.addSuppressed(e);
            }
        }

        // 关闭写通道
        try {
            if (outputChannel != null) {
                outputChannel.close();
            }
        } catch (IOException e) {
            if (exception == null) {
                exception = e;
            } else {
                exception.addSuppressed(e);
            }
        }

        // 清理缓冲区
        readBuffer.clear();
        readBuffer.limit(0);
        writeBuffer.clear();

        // 标记读写均已关闭
        inputShutdown.set(true);
        // Flags are set even when closing failed, so later reads throw ClosedChannelException.
        outputShutdown.set(true);

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * 关闭读取流
     * 
     * @throws IOException 发生I/O错误时
     */
    public void shutdownInput() throws IOException {
        // Unread buffered bytes are discarded.
        inputShutdown.set(true);
        // 清除读缓冲区
        readBuffer.clear();
        readBuffer.limit(0);

        // 尝试关闭底层通道的读取端
        if (inputChannel instanceof SocketChannel) {
            ((SocketChannel) inputChannel).shutdownInput();
        }
    }

    /**
     * 关闭写入流
     * 
     * @throws IOException 发生I/O错误时
     */
    public void shutdownOutput() throws IOException {
        // The flag is set before the flush; flushInternal does not check it, so buffered bytes are
        // still sent, but later flush() calls do nothing.
        outputShutdown.set(true);

        // 刷新可能存在的缓冲数据
        if (writeBuffer.position() > 0) {
            flushInternal();
        }
        
        // 尝试关闭底层通道的写入端
        if (outputChannel instanceof SocketChannel) {
            ((SocketChannel) outputChannel).shutdownOutput();
        }
    }

    @Override
    public boolean isOpen() {
        // Reports only the state of the underlying channels; the shutdown flags are not
        // considered.
        if (inputChannel != null && !inputChannel.isOpen()) {
            return false;
        }
        if (outputChannel != null && !outputChannel.isOpen()) {
            return false;
        }
        return true;
    }

    /**
     * 检查是否还有可读字节
     * 
     * @return 如果有可读字节则返回true
     * @throws IOException 发生I/O错误时
     */
    public boolean hasRemaining() throws IOException {
        // A true result while the buffer is empty means the channel is still open, not that bytes
        // are ready.
        if (inputShutdown.get()) {
            return false;
        }

        // 先检查缓冲区
        if (readBuffer.hasRemaining()) {
            return true;
        }

        // 如果连接可能已关闭,返回false
        if (inputChannel == null || !inputChannel.isOpen()) {
            return false;
        }

        return true;
    }

    /**
     * 获取缓冲区状态信息
     * 
     * @return 包含缓冲区状态的字符串
     */
    public String getBufferState() {
        return String.format("ReadBuffer[pos=%d, lim=%d, cap=%d], " +
                "WriteBuffer[pos=%d, lim=%d, cap=%d], " +
                "closed=%b, inputShutdown=%b, outputShutdown=%b",
                readBuffer.position(), readBuffer.limit(), readBuffer.capacity(),
                writeBuffer.position(), writeBuffer.limit(), writeBuffer.capacity(),
				!isOpen(), inputShutdown.get(), outputShutdown.get());
    }

    /**
     * 获取可用字节数
     * 
     * @return 缓冲区中可用的字节数
     * @throws IOException 发生I/O错误时
     */
    public int available() throws IOException {
        if (inputShutdown.get()) {
            return 0;
        }

        // Counts only buffered bytes; the channel is not queried.
        return readBuffer.remaining();
    }

    /**
     * 不支持跳过字节,始终返回0
     * 
     * @param n 要跳过的字节数
     * @return 实际跳过的字节数,始终为0
     * @throws IOException 发生I/O错误时
     */
    public long skip(long n) throws IOException {
        return 0;
    }
}
