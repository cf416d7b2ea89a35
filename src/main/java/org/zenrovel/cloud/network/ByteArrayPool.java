/*
 * Recycles byte arrays of one fixed length through a concurrent queue. borrow takes a returned
 * array or allocates a fresh one, and back accepts only arrays of the pool's length.
 */
package org.zenrovel.cloud.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ByteArrayPool {

	private Queue<byte[]> rec;
	
	private int maxcount;
	
	private int length;
	
	public ByteArrayPool(int maxcount, int length) {
		this.maxcount=maxcount;
		this.length=length;
		rec = new ConcurrentLinkedQueue<byte[]>();
	}
	
	public void back(byte[] b) {
		if(b.length!=length) {
			throw new IllegalArgumentException("wrong length");
		}
		rec.offer(b);
	}
		
	public byte[] borrow() {
		byte[] b = rec.poll();
		if(b == null) {
			// Only fresh arrays start zeroed; a recycled one still holds its earlier contents.
			b = new byte[length];
		}
		return b;
	}
	
	public int getMaxCount() {
		return maxcount;
	}
	
	public int getLength() {
		return length;
	}
	
}
