package com.jalvelio.datapack.block;

import java.util.Iterator;

/**
 * Implemented by classes which can transform a data block into another
 * arbitrary set of data blocks.
 */
public interface DataBlockTransform<C> {
	public Iterator<DataBlock> transform(final DataBlock in, C context) throws Exception;
}
