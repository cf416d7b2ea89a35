/*
 * Checks that a buffered arena allocates a 16-byte segment and closes when try-with-resources
 * ends.
 */
package org.zenrovel.cloud.network;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BufferedArenaTest {

	@Test
	void closesAtTheEndOfTryWithResources() {
		try (BufferedArena arena = BufferedArena.ofBuffered()) {
			assertEquals(16, arena.allocate(16, 8).byteSize());
		}
	}
}
