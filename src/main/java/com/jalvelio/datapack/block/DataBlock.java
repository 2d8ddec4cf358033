package com.jalvelio.datapack.block;

import java.nio.ByteBuffer;

/**
 * Interface for reading and writing generalised data blocks.
 */
public interface DataBlock {

	/**
	 * Get data buffer.
	 * 
	 * @return Data block content from start of data
	 */
	public ByteBuffer getDataBuffer();

	/**
	 * Get the number of data bytes in this block.
	 * 
	 * @return The number of data bytes.
	 */
	public int getDataSizeBytes();

	/**
	 * Get the offset of the data block content.
	 * @return The offset of the content in the data buffer.
	 */
	public int getDataOffset();
}
