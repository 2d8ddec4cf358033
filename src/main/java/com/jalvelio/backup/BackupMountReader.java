/*
 * Bundles the chunk index, the sequential index reader and the cache reader of one backup mount so
 * they can be closed together.
 */
package com.jalvelio.backup;

import com.jalvelio.cache.CacheReader;
import com.jalvelio.common.Closeables;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.indexio.IndexSequentialReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupMountReader implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupMountReader.class);

    /**
     * Has no getter; it is held only so that close releases it.
     */
    private final ChunkIndex chunkIndex;
    private final IndexSequentialReader indexReader;
    private final CacheReader cacheReader;

    /**
     * Takes ownership of the given chunk index and readers; they are closed by {@link #close()}.
     */
    BackupMountReader(final ChunkIndex chunkIndex, final IndexSequentialReader indexReader, final CacheReader cacheReader) {
        this.chunkIndex = chunkIndex;
        this.indexReader = indexReader;
        this.cacheReader = cacheReader;
    }

    public IndexSequentialReader getIndexReader() {
        return indexReader;
    }

    public CacheReader getCacheReader() {
        return cacheReader;
    }

    @Override
    public void close() throws IOException {
        LOGGER.debug("Closing mount point backup reader");
        // Closes the cache reader, then the index reader, then the chunk index, passing all three
        // to Closeables.close as one list.
        Closeables.close(Arrays.<Closeable>asList(cacheReader, indexReader, chunkIndex));
    }
}
