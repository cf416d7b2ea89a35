package org.zenrovel.cloud.network;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An arena that hands out slices of blocks borrowed from a shared pool of up to 100 blocks. A
 * block goes back once all its slices are unreachable and it is no longer the current block.
 */
public class BufferedArena implements Arena{
	
	/**
	 * 10*1024*1024 = 10,485,760 bytes per block.
	 */
	private static long blockSize = 10*1024*1024;
	
	private volatile PreAlloc buffer;
	
	
	private static ReferenceQueue<MemorySegment> refq = new ReferenceQueue<>();
	
	private static MemorySegmentPool msp = new MemorySegmentPool(100,blockSize,true);
	
	public static long getBlockSize() {
		return blockSize;
	}

	/**
	 * The pool keeps the block size it had at class initialization; this setter does not change
	 * the size of the pool's blocks.
	 */
	public static void setBlockSize(long newBlockSize) {
		blockSize = newBlockSize;
	}
	
	static {
		// This daemon thread blocks on refq and calls clear() on each enqueued reference, which is
		// where finished blocks return to the pool.
		Thread t = new Thread(()->{
			while(true) {
				try {
					while(true) {
						Reference<? extends MemorySegment> ref = refq.remove();
						if(ref != null) {
							ref.clear();
						}
					}
				}catch(InterruptedException e) {
					// 理论上不会执行到
					e.printStackTrace();
				}
			}
		});
		t.setDaemon(true);
		t.setPriority(Thread.MAX_PRIORITY-1);
		t.start();
	}

	private ReentrantLock lock = new ReentrantLock();
	
	private class PreAlloc{
		private MemorySegment segment;
		private AtomicLong pos = new AtomicLong(0);
		// One count stands for the arena while the block is current.
		private AtomicLong refs = new AtomicLong(1);
		public MemorySegment getSegment() {
			return segment;
		}
		public AtomicLong getPos() {
			return pos;
		}
		public PreAlloc(MemorySegment segment) {
			super();
			this.segment = segment;
		}
		public long byteSize() {
			return segment.byteSize();
		}
		public AtomicLong getRefs() {
			return refs;
		}
		
	}
	private boolean retain(PreAlloc p) {
		long r;
		do {
			r = p.getRefs().get();
			if(r<=0) return false;
		} while(!p.getRefs().compareAndSet(r, r+1));
		return true;
	}
	private void release(PreAlloc p) {
		if(p.getRefs().decrementAndGet()==0) msp.back(p.getSegment());
	}
	private void allocateNew(long size) {
		lock.lock();
		try {
			MemorySegment raw = msp.borrow();
			PreAlloc old = this.buffer;
			this.buffer = new PreAlloc(raw);
			if(old != null) release(old);
		}finally {
			lock.unlock();
		}
	}
	
	public BufferedArena() {
		allocateNew(blockSize);
	}

	@Override
	public MemorySegment allocate(long byteSize, long byteAlignment) {
		// A slice must fit inside a single block.
		if(byteSize>buffer.byteSize())
			throw new IndexOutOfBoundsException("byteSize can't large than buffer block");
		PreAlloc buf;
		long pos ;
		while(true) {
			buf = buffer;
			if(!retain(buf)) continue;
			// getAndAdd reserves byteSize plus alignment room without locking. If the reservation passes
			// the block end, a new block is installed and the loop retries. Example: pos
			// 10,485,000 plus 1,000 gives 10,486,000, which exceeds 10,485,760, so it retries.
			pos = buf.getPos().getAndAdd(byteSize+byteAlignment-1);
			long base = buf.getSegment().address();
			pos = ((base+pos+byteAlignment-1) & -byteAlignment) - base;
			if(pos+byteSize<=buf.byteSize())break;
			release(buf);
			allocateNew(blockSize);
		}
		// The count retain raised before the reservation stands for this slice and is dropped in
		// the reference's clear().
		MemorySegment sliced = buf.getSegment().asSlice(pos,byteSize);
		new MemorySegmentPhantomReference(sliced,refq,buf,msp);		
		return sliced;
	}

	public MemorySegment.Scope scope() {
		return Arena.ofAuto().scope();
	}

	/**
	 * Drops the arena's count on its current block, which goes back to the pool once its slices
	 * are unreachable too.
	 */
	@Override
	public void close() {
		lock.lock();
		try {
			if(buffer == null) throw new IllegalStateException("Already closed");
			release(buffer);
			buffer = null;
		}finally {
			lock.unlock();
		}
	}
	
	public static BufferedArena ofBuffered() {
		return new BufferedArena();
	}
	
	@SuppressWarnings("unused")
	private class MemorySegmentPhantomReference extends PhantomReference<MemorySegment>{
		/**
		 * This static list keeps every phantom reference strongly reachable until cleared;
		 * otherwise a reference could be collected and never enqueued.
		 */
		private static AtomicReference<MemorySegmentPhantomReference> first = new AtomicReference<MemorySegmentPhantomReference>(null);
		private AtomicReference<MemorySegmentPhantomReference> next = new AtomicReference<MemorySegmentPhantomReference>(null);
		private AtomicReference<MemorySegmentPhantomReference> prev = new AtomicReference<MemorySegmentPhantomReference>(null);
		private PreAlloc father;
		private MemorySegmentPool pool;
		public MemorySegmentPhantomReference(MemorySegment referent, ReferenceQueue<? super MemorySegment> q,PreAlloc buf,MemorySegmentPool pool) {
			super(referent, q);
			this.father = buf;
			this.pool = pool;
			insert();
		}
		private void insert() {
			MemorySegmentPhantomReference refn = first.getAndSet(this);
			if(refn!=null) {
				next.set(refn);
				refn.prev.set(this);
			}			
		}
		@SuppressWarnings("unused")
		private void remove() {
			MemorySegmentPhantomReference prevn = prev.getAndSet(null);
			MemorySegmentPhantomReference nextn = next.getAndSet(null);
			if(prevn != null) prevn.next.set(nextn);
			if(nextn != null) nextn.prev.set(prevn);
		}
				
		@Override
		public void clear() {
			// A block returns only when its last slice is gone and the arena has moved on to
			// another block.
			if(father.getRefs().decrementAndGet()==0) {
				pool.back(father.getSegment());
			}
			// The reference is unlinked so the list no longer holds it.
			remove();
			super.clear();
		}
	}

}
