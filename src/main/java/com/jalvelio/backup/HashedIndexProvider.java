/*
 * Stores a byte array via ByteBuffer.wrap; the getter returns that same array, so call the setter
 * first.
 */
package com.jalvelio.backup;

import java.nio.ByteBuffer;

public class HashedIndexProvider {
	private ByteBuffer digestedHashedIndex;

	byte[] getDigestedHashedIndex() {
		return digestedHashedIndex.array();
	}

	void setDigestedHashedIndex(byte[] digestedHashedIndex) {
		this.digestedHashedIndex = ByteBuffer.wrap(digestedHashedIndex);
	}
}
