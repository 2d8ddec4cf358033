package com.jalvelio.payload;

import com.jalvelio.datapack.compression.Chunk;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A chunk whose header is known but whose data is read or skipped only on demand.
 */
public interface LazyChunk {

    Chunk.Type getType();

    /**
     * Length of the chunk data
     *
     * @return Length in bytes
     */
    int getDataLength();

    /**
     * Reading and skipping are alternatives for consuming the chunk data.
     */
    Chunk read(ByteBuffer data) throws IOException;


    void skip() throws IOException;

}
