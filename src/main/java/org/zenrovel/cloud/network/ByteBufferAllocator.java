package org.zenrovel.cloud.network;

import java.lang.foreign.Arena;
import java.nio.ByteBuffer;

import org.zenrovel.membandboost.MembandBoost;

/**
 * Allocates ByteBuffers either on the heap without zero-initialization
 * or in native memory through an Arena.
 */
public class ByteBufferAllocator {

	/**
	 * Constructs an Allocator.
	 * 
	 * @param isDirect currently ignored
	 */
	public ByteBufferAllocator(boolean isDirect) {
	}

	/**
	 * Allocates a new heap ByteBuffer with the specified capacity.
	 * 
	 * @param capacity The capacity of the buffer in bytes
	 * @return A new ByteBuffer instance
	 */
	public ByteBuffer allocate(int capacity) {
		return allocateHeap(capacity);
	}

	// 通过Arena分配堆外内存
	public ByteBuffer allocateNative(int capacity) {
		ByteBuffer buf = Arena.ofAuto().allocate(capacity).asByteBuffer();
		if (buf.capacity() != capacity)
			throw new InternalError();
		return buf;
	}

	// 通过MembandBoost分配堆内未初始化内存
	public static ByteBuffer allocateHeap(int capacity) {
		// The contents are not zeroed and stay undefined until written. allocate() uses this
		// regardless of the constructor flag.
		return MembandBoost.allocateUninitializedHeapBuffer(capacity);
	}

}
