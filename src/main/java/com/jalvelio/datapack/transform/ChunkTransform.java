package com.jalvelio.datapack.transform;

import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.datapack.block.DataBlockTransform;

import java.io.IOException;
import java.util.Iterator;

/**
 * Chunk transform.
 * 
 * The Integer parameter is, for most transforms, the uncompressed size of the transformed data after decompression.
 * 
 */
public interface ChunkTransform extends DataBlockTransform<Integer>  {
	/**
	 * This is a chunk transform, forwarding to DataBlockTransform
	 */
	@Override
	public Iterator<DataBlock> transform(DataBlock input, Integer resultSize) throws IOException;
}
