package com.jalvelio.datapack.transform;

import com.jalvelio.common.Memory;
import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.lz4.Lz4Compression;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A transform that applies LZ4 decompression to the input data.
 * 
 */
public class Lz4DecompressTransform  implements ChunkTransform {

	@Override
	public Iterator<DataBlock> transform(DataBlock input, Integer uncompressedSize) {
		final Lz4Compression compression = new Lz4Compression();
		
		// The buffer is sized from the caller's uncompressedSize, which must be at least the real
		// decompressed length.
		final byte[] buffer = Memory.newByteArray(uncompressedSize);
		final int decompressedSize = compression.decompress(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes(), buffer, 0);
		
		// The block covers only the bytes actually produced.
		final DataBlock result = ArrayBackedDataBlock.wrap(buffer, 0, decompressedSize);
		
		// UNDONE: More memory efficient way to do this.
		return Arrays.asList(result).iterator();
	}
}
