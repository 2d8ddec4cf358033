package com.jalvelio.scan;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A stream of data stored in an item.
 */
public interface ItemDataStream extends ItemStream {
	/**
	 * Reads data into the buffer and returns the count read.
	 */
	int read(ByteBuffer buffer) throws IOException;

	int skip(int n) throws IOException;

	boolean supportsSkipping();
}
