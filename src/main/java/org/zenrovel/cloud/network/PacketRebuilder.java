/*
 * Rebuilds messages that arrive as separate pieces, each starting with a 6-byte header: a 4-byte
 * series number, a piece count and a piece index, as written by PacketSpliter. read takes one
 * piece per call to the wrapped channel into a pooled buffer and files it in recvc under its
 * series number. Once every slot of a series is filled, it copies the payloads in index order into
 * the caller's buffer. After each stored or dropped piece, it discards incomplete series that are
 * older than timeout. recvc is a plain HashMap with no locking.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PacketRebuilder implements ReadableByteChannel {

	/**
	 * A single pool is shared by every instance, so each borrowed buffer must go back through
	 * back, which every branch of read does.
	 */
	private static final ByteBufferPool bbfp = new ByteBufferPool(100, 65535);

	/**
	 * Compared against differences of System.nanoTime, so the value is in nanoseconds.
	 */
	private long timeout;

	public PacketRebuilder(ReadableByteChannel readableChannel, long timeout) {
		super();
		this.timeout = timeout;
		this.readableChannel = readableChannel;
	}

	@Override
	public String toString() {
		return "PacketRebuilder [timeout=" + timeout + "]";
	}

	public long getTimeout() {
		return timeout;
	}

	private Map<Integer, ReceiveEntry> recvc = new HashMap<>();
	private ReadableByteChannel readableChannel;

	private class ReceiveEntry {

		private long createTime = System.nanoTime();

		private ByteBuffer[] byteBuffers;

		public ReceiveEntry(ByteBuffer[] byteBuffers) {
			super();
			this.byteBuffers = byteBuffers;
		}

		public ByteBuffer[] getByteBuffers() {
			return byteBuffers;
		}

		public boolean isFull() {
			for (int i = 0;i<byteBuffers.length;i++) {
				if(byteBuffers[i]==null)return false;
			}
			return true;
		}

		/**
		 * Becomes true once more than timeout nanoseconds have passed since the first piece of the
		 * series arrived and created this entry.
		 */
		public boolean checkTimeout() {
			if (System.nanoTime() - createTime > timeout) {
				// 超时了
				return true;
			}
			return false;
		}

	}

	public ReadableByteChannel getReadableChannel() {
		return readableChannel;
	}

	@Override
	public int read(ByteBuffer des) throws IOException {
		while (readableChannel.isOpen()) {
			ByteBuffer cac = bbfp.borrow();

			if (readableChannel.read(cac) < 0) {
				bbfp.back(cac);
				return -1;
			}
			cac.flip();
			// A piece shorter than the header cannot be parsed, so it is dropped.
			if (cac.remaining() < 6) {
				bbfp.back(cac);
			} else {
				int ser = cac.getInt(0);
				// Masking with 0xFF reads the count and index as unsigned 0..255, matching the
				// byte casts in PacketSpliter.
				int countofpiece = cac.get(4) & 0xFF;
				int i = cac.get(5) & 0xFF;
				ReceiveEntry reet = recvc.get(ser);
				// An entry is created only for an in-range index. For example, count 3 with index
				// 3 creates nothing, and a count of 0 never creates an entry.
				if (reet == null && i < countofpiece) {
					reet = new ReceiveEntry(new ByteBuffer[countofpiece]);
					recvc.put(ser, reet);
				}
				// Drops the piece when no entry exists, when its count disagrees with the entry's,
				// or when its slot is already filled, so duplicates are ignored.
				if (reet == null || reet.getByteBuffers().length != countofpiece
						|| reet.getByteBuffers()[i] != null) {
					bbfp.back(cac);
				} else {
					reet.getByteBuffers()[i] = cac;
					if (reet.isFull()) {
						// The buffers go back to the pool only after rebuild has copied them out,
						// and the entry is removed so the series number can be reused.
						int rez = rebuild(des, reet.getByteBuffers());
						for (int j = 0;j<reet.getByteBuffers().length;j++) {
							bbfp.back(reet.getByteBuffers()[j]);
						}
						recvc.remove(ser);
						return rez;
					}
				}
			}
			
			// This timeout sweep runs only on loop iterations that did not complete a message.
			Iterator<Map.Entry<Integer, ReceiveEntry>> iterator = recvc.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<Integer, ReceiveEntry> type = iterator.next();
				
				ReceiveEntry rcvn = type.getValue();
				
				if(rcvn.checkTimeout()) {
					//处理超时
					
					for (int j = 0;j<rcvn.getByteBuffers().length;j++) {
						if(rcvn.getByteBuffers()[j]!=null) {
							bbfp.back(rcvn.getByteBuffers()[j]);
						}
					}
					iterator.remove();
				}
			}
			
		}
		// Reached only when the wrapped channel is no longer open.
		return -1;
	}

	/**
	 * Copies the payload of each piece into des in array order and returns the number of bytes
	 * added. Each flipped piece starts at position 0, so 6 header bytes are skipped first. For
	 * example, three 100-byte pieces add 3 × 94 = 282 bytes. des must have room for all of them.
	 */
	public int rebuild(ByteBuffer des, ByteBuffer[] src) {
		int oldpos = des.position();
		for (int i = 0;i<src.length;i++) {
			// 跳过头部：序列号、段数、段序号
			src[i].getInt();
			src[i].get();
			src[i].get();
			
			des.put(src[i]);
		}
		return des.position() - oldpos;
	}

	@Override
	public boolean isOpen() {
		return readableChannel.isOpen();
	}

	/**
	 * 关闭其下面的channel
	 */
	@Override
	public void close() throws IOException {
		readableChannel.close();
	}

}
