/*
 * Cuts one buffer into pieces with at most splitSize payload bytes each. Each piece is prefixed
 * with the 6-byte series/count/index header that PacketRebuilder parses. write sends every piece
 * to the channel as a separate write, in index order.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicInteger;

public class PacketSpliter {

	/*
	 * 分包帧拆分储存区的尺寸
	 */
	private volatile int splitSize;

	/**
	 * 对一个长度超过限制的数据分段用的序列号
	 */
	private AtomicInteger series = new AtomicInteger();

	private WritableByteChannel writableChannel;
	

	public PacketSpliter(WritableByteChannel writableChannel, int splitSize) {
		super();
		this.writableChannel = writableChannel;
		this.splitSize = splitSize;
	}

	public int getSplitSize() {
		return splitSize;
	}

	public WritableByteChannel getWritableChannel() {
		return writableChannel;
	}

	/**
	 * 设置拆分帧的尺寸
	 * 
	 * @param splitSize
	 */
	public void setSplitSize(int splitSize) {
		this.splitSize = splitSize;
	}

	@Override
	public String toString() {
		return "PacketSpliter [splitSize=" + splitSize + "]";
	}

	public void write(ByteBuffer bb) throws IOException {
		ByteBuffer[] bbssp = split(bb);
		for (int i = 0;i<bbssp.length;i++) {
			writableChannel.write(bbssp[i]);
		}
	}

	public ByteBuffer[] split(ByteBuffer bb) {
		// splitSize is read once, so a concurrent setSplitSize cannot change the size partway
		// through one split.
		int splitSizex = splitSize;
		// The count is derived from limit, so it matches the data only when bb's position is 0.
		int lenth = bb.limit();
		
		// Ceiling division. A limit of 2500 with splitSize 1000 gives 3 pieces, and a limit of 0
		// gives (−1)/1000 + 1 = 1 header-only piece.
		int countofpiece = (lenth - 1) / (splitSizex) + 1;// 分的段数
		if (countofpiece > 255) {
			throw new IllegalArgumentException("piece count exceeds 255: " + countofpiece);
		}
		int remain = lenth % splitSizex;
		// 接下来分帧

		ByteBuffer[] pieces = new ByteBuffer[countofpiece];
		
		for (int i = 0;i<pieces.length;i++) {
			// 申请空间，多出的6字节用于头部
			pieces[i] = NetworkPacket.bufferAllocator.allocate(splitSizex + 6);
		}
		// getAndIncrement gives every split its own series number, even under concurrent calls,
		// until the int wraps.
		int sern = series.getAndIncrement();// 本次的序列号
		
		for (int i = 0;i<pieces.length;i++) {
			pieces[i].putInt(sern);
			pieces[i].put((byte) countofpiece);
			pieces[i].put((byte) i);
			
			int bbl = bb.limit();
			// Narrows bb's limit so that put copies no more than the piece's free space. The old
			// limit is restored afterwards, and bb's position carries over to the next piece.
			bb.limit(Math.min(bb.remaining(), pieces[i].remaining() )+ bb.position());
			pieces[i].put(bb);
			bb.limit(bbl);
			pieces[i].flip();
		}

		return pieces;
	}

}
