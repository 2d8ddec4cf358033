package com.jalvelio.datapack.transform;

import com.jalvelio.common.Memory;
import com.jalvelio.datapack.ChunkFormatType;
import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;
import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * No operation transform, but used to wrap uncompressed data in a header before passing it to the
 * output stream.
 * 
 */
public class DataBlockIdentityTransformUncompressed implements ChunkTransform {
	@Override
	public Iterator<DataBlock> transform(DataBlock input, Integer resultSize) {
		
		// Output data will be input data length, plus the ChunkFormatType header length.
		final int dataSizeBytes = input.getDataSizeBytes();
		// Output is the UNCOMPRESSED signature followed by a copy of the input bytes, in a single
		// block whose length is signature length + input size.
		final byte[] signature = ChunkFormatType.UNCOMPRESSED.getMagicBytes();
		final byte[] buf = Memory.newByteArray(signature.length + dataSizeBytes);
		System.arraycopy(signature, 0, buf, 0, signature.length);
		System.arraycopy(input.getDataBuffer().array(), input.getDataOffset(), buf, signature.length, dataSizeBytes);

		return Iterators.singletonIterator((DataBlock) ArrayBackedDataBlock.wrap(buf,
				0, buf.length));
	}
}
