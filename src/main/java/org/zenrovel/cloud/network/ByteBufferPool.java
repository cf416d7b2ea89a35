/*
 * Recycles ByteBuffers of one capacity in a fixed array of slots, with pos acting as a lock-free
 * stack top. back stores a buffer at pos and moves it up, and borrow moves pos down and takes that
 * slot's buffer. Whenever no buffer is found, a new direct or heap buffer is allocated.
 */
package org.zenrovel.cloud.network;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ByteBufferPool {

	private AtomicReferenceArray<ByteBuffer> rec;
	
	private volatile AtomicInteger pos = new AtomicInteger(0);
	
	private int maxcount;
	
	private int length;
	
	private int lastIndex;
	
	private boolean direct;
	
	public ByteBufferPool(int maxcount, int length, boolean direct) {
		this.maxcount=maxcount;
		this.length=length;
		this.direct = direct;
		rec = new AtomicReferenceArray<ByteBuffer>(maxcount);
		// Index of the last slot, maxcount - 1; pos is clamped to 0..lastIndex before any slot access.
		lastIndex = rec.length() -1;
	}
	
	public ByteBufferPool(int maxcount, int length) {
		this(maxcount, length, true);
	}

	public void back(ByteBuffer b) {
		if(b.capacity()!=length) {
			throw new IllegalArgumentException("wrong length");
		}
		// Clearing resets position and limit, so a borrower always gets the full capacity; the
		// contents are left as they were.
		b.clear();
		// With maxcount 0, lastIndex is -1 and pos 0 fails this test, so nothing is ever stored
		// and every borrow allocates.
		if(pos.get() <= lastIndex) {
			int d = pos.getAndIncrement();
			if(d > lastIndex) {
				d=lastIndex;
			}
			if(d<0) d=0;
			// The buffer is stored only if the slot is empty. If a racing back already filled it,
			// this buffer is dropped and left for garbage collection.
			rec.compareAndSet(d,  null, b);
		}
	}
		
	public ByteBuffer borrow() {
		ByteBuffer b = null;
		if(pos.get()>0) {
			int d = pos.decrementAndGet();
			if(d > lastIndex) {
				d = lastIndex;
			}
			if(d<0) d=0;
			// Taking the buffer and nulling the slot in one step stops two borrowers from getting
			// the same buffer.
			b = rec.getAndSet(d, null);
		}
		if(b == null) {
			if(direct) {
				b=ByteBuffer.allocateDirect(length);
			}else {				
				b=ByteBuffer.allocate(length);
			}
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
