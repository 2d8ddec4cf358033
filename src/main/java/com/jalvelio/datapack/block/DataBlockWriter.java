package com.jalvelio.datapack.block;

import java.io.IOException;

public interface DataBlockWriter {

	/**
	 * Initialise resources required to write data.
	 * 
	 * @throws IOException
	 */
	void open() throws IOException;

	/**
	 * Close writer and underlying streams.
	 * 
	 * @throws IOException
	 */
	void close() throws IOException;

	/**
	 * Write a data block. Note that depending on the output stream, data may only
	 * be available after {@link #flush()} is called.
	 * 
	 * @param block The data block to write.
	 * @throws IOException
	 * @see #flush()
	 */
	void write(DataBlock block) throws IOException;

	/**
	 * Flush any data buffered by transformations.
	 * @throws IOException
	 */
	void flush() throws IOException;

	/**
	 * Get the total number of bytes written to the output stream. Note that this
	 * value may not reflect data buffered by a transformation.
	 * 
	 * @return The number of bytes written.
	 */
	long getTotalBytesWritten();

	/**
	 * Get the number of data blocks written to the output stream. Note that this
	 * value is the number of blocks in {@link #write(DataBlock)} and may not
	 * reflect data blocks buffered by a transformation where multiple input data
	 * blocks are written to a smaller number of output data blocks.
	 * 
	 * @return The number of blocks written.
	 */
	long getTotalBlocksWritten();
}
