package com.jalvelio.datapack.transform;

import com.jalvelio.common.Memory;
import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A transform that performs zlib decompression on input data, such as data written with
 * {@link ZlibDeflateTransform}.
 * 
 */
public class ZlibInflateTransform implements ChunkTransform {
	
	@Override
	public Iterator<DataBlock> transform(DataBlock input, Integer uncompressedSize) throws IOException {
		
		final List<DataBlock> result = new LinkedList<>();
		
		final Inflater inflater = new Inflater();
		inflater.setInput(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes());
		while (!inflater.finished()) {
			
			// Every round allocates uncompressedSize bytes, so a value that is too small still
			// works, just spread over several blocks.
			final byte[] outBuffer = Memory.newByteArray(uncompressedSize);
			try {
				final int byteCount = inflater.inflate(outBuffer, 0, outBuffer.length);
				
				// A zero-byte round with the stream not finished, such as on truncated input,
				// fails as an invalid format, so the loop cannot spin forever.
				if (byteCount > 0)
					result.add(ArrayBackedDataBlock.wrap(outBuffer, 0, byteCount));
				else if (!inflater.finished())
					throw new DataFormatException("Compressed data ends early.");
				
			} catch (DataFormatException e) {
				inflater.end();
				final IOException ioException = new IOException("Invalid compression format.");
				ioException.initCause(e);
				throw ioException;	
			}
		}
		inflater.end();
		
		// Later, maybe I can figure out how to do this without GC pressure, but this is not today.
		return result.iterator();
	}
	
}
