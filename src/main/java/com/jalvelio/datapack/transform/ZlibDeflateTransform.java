package com.jalvelio.datapack.transform;

import com.jalvelio.common.BigEndian;
import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * A transform that applies zlib compression to the data given to it.
 * 
 */
public class ZlibDeflateTransform implements ChunkTransform {
	
	public static final int DEFAULT_COMRESSION_LEVEL = 6;
	
	private static final int BUFFER_SIZE = 32 * 1024;
		
	private final int signature;
	private final int compressionLevel;
	
	/**
	 * A zlib compression transform. The data can be read back using {@link ZlibInflateTransform}.
	 * 
	 * @param signature An optional signature. If the signature is not -1, then it will be emitted by this transform
	 *                  and the inflater will expect it before going back into a stream. If the signature is -1, then
	 *                  the stream will be treated as a standard stream.
	 */
	public ZlibDeflateTransform(int signature) {
		this(signature, DEFAULT_COMRESSION_LEVEL);
	}
	
	/**
	 * A zlib compression transform. The data can be read back using {@link ZlibInflateTransform}.
	 * 
	 * @param signature An optional signature. If the signature is not -1, then it will be emitted by this transform
	 *                  and the inflater will expect it before going back into a stream. If the signature is -1, then
	 *                  the stream will be treated as a standard stream.
	 * @param compressionLevel The level of compression. A high number yields a higher compression ratio at the
	 *                         expense of CPU time. See {@link java.util.zip.Deflater} for more information.
	 */
	public ZlibDeflateTransform(int signature, int compressionLevel) {
		this.signature = signature;
		this.compressionLevel = compressionLevel;
	}


	@Override
	public Iterator<DataBlock> transform(DataBlock input, Integer context) throws IOException {
		
		// The output may span several 32 KB blocks, so a list collects them in order.
		final List<DataBlock> result = new LinkedList<>();
		
		final Deflater deflater = new Deflater();
		deflater.setLevel(compressionLevel);
		deflater.setInput(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes());
		deflater.finish();

		// We will allocate a new buffer for each compressed chunk, without assuming how many chunks we might have.
		boolean first = true;
		while (!deflater.finished()) {
			
			final byte[] outBuffer = new byte[BUFFER_SIZE];
			int ofs = 0;
			if (first) {
				first = false;
				// The signature is written only into the first buffer, at the front of the whole
				// output.
				if (signature != -1) {
					// The signature is enabled. Write it out *once* at the beginning of the stream.
					
					ofs = 4;
					BigEndian.putInt(outBuffer, 0, signature);
				}
			}
			
			// The call to deflate will only return > 0 if it has some compressed output data; otherwise
			// nothing is added unless a signature was written into this buffer.
			final int compressedBytes = deflater.deflate(outBuffer, ofs, outBuffer.length - ofs);
			// Empty deflate rounds are dropped, but a first buffer holding only the signature is
			// still kept.
			if ((compressedBytes > 0) || (ofs > 0))
				result.add(ArrayBackedDataBlock.wrap(outBuffer, 0, compressedBytes + (ofs)));
		}
		// Frees native zlib memory right away instead of waiting for GC.
		deflater.end();
		
		return result.iterator();
	}
}
