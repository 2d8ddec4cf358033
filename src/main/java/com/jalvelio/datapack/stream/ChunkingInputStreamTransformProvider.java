/*
 * Maps a chunk's signature to the transform that decodes its payload, returning a new transform on
 * each call. LZ4 and zlib signatures get decompressors, while uncompressed and both parent
 * signatures get the identity transform, so their payload passes through as is. Any other value
 * throws IllegalArgumentException.
 */
package com.jalvelio.datapack.stream;

import com.jalvelio.datapack.ChunkFormatType;
import com.jalvelio.datapack.transform.ChunkTransform;
import com.jalvelio.datapack.transform.DataBlockIdentityTransform;
import com.jalvelio.datapack.transform.Lz4DecompressTransform;
import com.jalvelio.datapack.transform.ZlibInflateTransform;

public class ChunkingInputStreamTransformProvider {

	public ChunkTransform getTransform(final int magicNumber){
		if(magicNumber == ChunkFormatType.LZ4.getMagic()){
			return new Lz4DecompressTransform();
		} else if(magicNumber == ChunkFormatType.UNCOMPRESSED.getMagic()){
				return new DataBlockIdentityTransform();
		} else if(magicNumber == ChunkFormatType.ZFILE.getMagic()){
			return new ZlibInflateTransform();
		} else if(magicNumber == ChunkFormatType.PARENT.getMagic() ||
				  magicNumber == ChunkFormatType.PARENT_OFFSET.getMagic()){
			return new DataBlockIdentityTransform();
		}else
			throw new IllegalArgumentException("Unknown magic number: " + magicNumber);
	}
}
