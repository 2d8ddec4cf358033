/*
 * Passes each block through unchanged, for use wherever a ChunkTransform is needed.
 */
package com.jalvelio.datapack.transform;

import com.jalvelio.datapack.block.DataBlock;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Iterator;

/**
 * No operation transform.
 * 
 * 
 */
public class DataBlockIdentityTransform implements ChunkTransform {
	@Override
	public Iterator<DataBlock> transform(DataBlock input, Integer resultSize) throws IOException {	
		// resultSize is ignored; the iterator yields the input block object itself once, without
		// copying its bytes.
		return Iterators.singletonIterator(input);
	}
}
