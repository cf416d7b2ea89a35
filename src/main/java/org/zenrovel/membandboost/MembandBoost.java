/*
 * The allocator handle is looked up once, when the class loads. Every later allocation calls
 * through it, or uses an ordinary array when the lookup failed, the call failed or the length is
 * not positive.
 */
package org.zenrovel.membandboost;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;

/**
 * Heap allocation that skips zeroing, to save memory bandwidth on packet buffers. It uses the
 * JDK's internal uninitialized array allocation when the JVM runs with
 * {@code --add-exports java.base/jdk.internal.misc=ALL-UNNAMED}; otherwise it falls back to a plain
 * {@code new byte[]}. Either way callers must treat the contents as undefined until written.
 */
public class MembandBoost {

	/** (int)Object handle to Unsafe.allocateUninitializedArray(byte.class, int), or null. */
	private static final MethodHandle UNINITIALIZED = findUninitializedAllocator();

	private static MethodHandle findUninitializedAllocator() {
		try {
			Class<?> unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
			Object unsafe = unsafeClass.getMethod("getUnsafe").invoke(null);
			MethodHandle mh = MethodHandles.lookup().findVirtual(unsafeClass,
					"allocateUninitializedArray", MethodType.methodType(Object.class, Class.class, int.class));
			// Binding the Unsafe instance and byte.class leaves a handle of type (int)Object, the
			// exact shape invokeExact is called with below.
			return MethodHandles.insertArguments(mh.bindTo(unsafe), 0, byte.class);
		} catch (Throwable e) {
			// Not exported to this module: use zeroed arrays.
			return null;
		}
	}

	/**
	 * @return a byte array of the given length whose contents are undefined
	 */
	public static byte[] allocateUninitializedArray(int length) {
		// Zero and negative lengths go to new byte[], which returns an empty array or throws
		// NegativeArraySizeException.
		if (UNINITIALIZED != null && length > 0) {
			try {
				// The cast through Object gives the call site the type (int)Object, matching the
				// handle exactly. invokeExact would throw if the declared return type were byte[].
				return (byte[]) (Object) UNINITIALIZED.invokeExact(length);
			} catch (Throwable e) {
				// fall through to a plain allocation
			}
		}
		return new byte[length];
	}

	/**
	 * @return an array-backed big-endian buffer (array offset 0, position 0, limit = capacity) whose
	 *         contents are undefined
	 */
	public static ByteBuffer allocateUninitializedHeapBuffer(int capacity) {
		return ByteBuffer.wrap(allocateUninitializedArray(capacity));
	}
}
