package com.jalvelio.datapack.transform;

import com.jalvelio.common.BigEndian;
import com.jalvelio.common.Memory;
import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.lz4.Lz4Compression;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Iterator;

/**
 * A transform that applies LZ4 compression to the output data.
 * 
 */
public class Lz4CompressTransform implements ChunkTransform {
	
	private final int signature;
	private byte[] sharedBuffer;
	private boolean mustBeThreadSafe;
	
	/**
	 * A transform that applies LZ4 compression to the data.
	 * 
	 * @param signature The chunk signature, or -1 to write no signature.
	 * @param mustBeThreadSafe If this is <code>true</code>, a new output buffer is allocated for every call.
	 */
	public Lz4CompressTransform(int signature, boolean mustBeThreadSafe) {
		this.signature = signature;
		this.mustBeThreadSafe = mustBeThreadSafe;
	}
	
	@Override
	public Iterator<DataBlock> transform(DataBlock input, Integer context) throws IOException {
		
		final Lz4Compression compression = new Lz4Compression();
		// Four extra leading bytes hold the big-endian signature; -1 means none.
		int ofs = signature != -1 ? 4 : 0;
		
		// Get a buffer ready for the input data.
		final int uncompressedSize = input.getDataSizeBytes();
		final int maxSize = compression.getMaxCompressedSize(uncompressedSize) + ofs;
		byte[] buffer = this.sharedBuffer;
		// The buffer is reused only if it can hold the worst-case compressed size. Without thread
		// safety, the returned block aliases the shared buffer and is overwritten by the next
		// call.
		if (mustBeThreadSafe  || (buffer == null) || (maxSize > buffer.length)) {
			buffer = Memory.newByteArray(maxSize);
		}
		
		// Keep the buffer for reuse unless we're required to be thread-safe.
		if (!mustBeThreadSafe)
			sharedBuffer = buffer;
		
		// Write the signature if it isn't -1.
		if (ofs != 0)
			BigEndian.putInt(buffer, 0, signature);
		
		// Compress the data.
		final int compressedSize = compression.compress(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes(), buffer, ofs);
		
		// The block covers the signature plus the compressed bytes.
		final DataBlock result = ArrayBackedDataBlock.wrap(buffer, 0, compressedSize + ofs);
		return Iterators.singletonIterator(result);
	}
}
