package com.jalvelio.datapack.block;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Interface for enumerating data blocks.
 */
public interface DataBlockEnumerator extends Enumeration<DataBlock> {
	/**
	 * Opens resources required to access data. Any blocking operations should be
	 * called in this method.
	 * @throws IOException
	 */
	void open() throws IOException;

	void close() throws IOException;

}
