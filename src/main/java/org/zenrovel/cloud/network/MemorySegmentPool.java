/*
 * Pools equal-sized memory segments as a bounded stack: back stores a segment at the slot the
 * shared counter points to and advances it, while borrow steps the counter back and takes that
 * slot. An empty slot makes borrow allocate a fresh segment, either off-heap through an automatic
 * arena or on a byte array.
 */
package org.zenrovel.cloud.network;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import jdk.internal.foreign.ArenaImpl;

public class MemorySegmentPool {
	private AtomicReferenceArray<MemorySegment> rec;
	//index=0~max
	private volatile AtomicInteger pos=new AtomicInteger(0);
	private int maxcount;
	private long length;
	private int lastIndex;
	private boolean direct;
	public MemorySegmentPool(int maxcount, long length, boolean direct) {
		super();
		this.maxcount = maxcount;
		this.length = length;
		this.direct = direct;
		
		rec=new AtomicReferenceArray<>(maxcount);
		lastIndex=rec.length()-1;
	}
	public MemorySegmentPool(int maxcount, int length) {
		this(maxcount,length,true);
	}
	/**
	 * Rejects segments of any other size; when the counter is past the last slot or the slot is
	 * already taken, the segment is simply not kept.
	 */
	public void back(MemorySegment segment) {
		if(segment.byteSize()!=this.length)
			throw new IllegalArgumentException("wrong length");
		
		if(pos.get()<=lastIndex)
		{
			int d=pos.getAndIncrement();
			// Clamps the slot into 0..lastIndex; maxcount 6 gives lastIndex 5.
			if(d>lastIndex)
				d=lastIndex;	//max=5 set d=5
			if(d<0)
				d=0;
			rec.compareAndSet(d,null, segment);
		}
	}

	public MemorySegment borrow() {
		MemorySegment segment=null;

		if(pos.get()>0)
		{
			int d=pos.decrementAndGet();
			
			if(d>lastIndex)	//max=5 set d=5
				d=lastIndex;
			if(d<0)
				d=0;
			
			// Nulling the slot frees it for back; a null result falls through to allocation.
			segment=rec.getAndSet(d, null);
		}
		
		if(segment==null) {
			
			if(direct)
				segment=((ArenaImpl)Arena.ofAuto()).allocateNoInit(length, 1L);
			else
				segment=MemorySegment.ofArray(new byte[(int)length]);
		}
		
		return segment;
	}
	public int getMaxCount() {
		return maxcount;
	}
	public long getLength() {
		return length;
	}
}
