/*
 * Base for chunk-writing streams, adding writeParentDataChunk to record a parent-stream range
 * instead of bytes.
 */
package com.jalvelio.datapack.stream;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ChunkingOutputStream extends OutputStream {

	public static final int DEFAULT_CHUNK_SIZE = 64 * 1024;

	public abstract void writeParentDataChunk(long offset, int blocksize) throws IOException;

}
