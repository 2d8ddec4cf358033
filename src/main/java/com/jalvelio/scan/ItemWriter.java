package com.jalvelio.scan;

import java.io.Closeable;
import java.io.IOException;

/**
 * File writer.
 *
 * The item is started with start(), written with write() and then committed with commit().
 * After the writer is closed, postClose() performs any remaining work on the written data.
 */
public interface ItemWriter extends Closeable {
	/**
	 * Writer stages run in order: start, write, commit, close and then postClose.
	 */
	ItemOutputPath getPath();

	void start() throws IOException;

	int write(byte[] buffer, int index, int length) throws IOException;

	void commit() throws IOException;

	void postClose() throws IOException;
}
