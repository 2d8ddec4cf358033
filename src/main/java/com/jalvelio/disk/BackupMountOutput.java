/*
 * Contract for one mount's outputs: paths and channels for index, pre-index, chunk and cache
 * files, channels for the payload index, container and missing files, the payload location,
 * cleanup of empty outputs and the index size.
 */
package com.jalvelio.disk;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;

/**
 * Opens the output channels for a backup mount.
 *
 */
public interface BackupMountOutput {

    Path getIndexPath(String suffix);

    Path getPayloadOutputPath();

    SeekableByteChannel openIndexOutput(String suffix) throws IOException;

    SeekableByteChannel openPreIndexOutput() throws IOException;

    SeekableByteChannel openIndexChunkOutput() throws IOException;

    SeekableByteChannel openCacheOutput(String suffix) throws IOException;

    SeekableByteChannel openPayloadIndexOutput() throws IOException;

    SeekableByteChannel openPayloadContainerOutput() throws IOException;

    SeekableByteChannel openPayloadMissingOutput() throws IOException;

    void deleteEmptyOutput() throws IOException;

    long getIndexSize() throws IOException;
}
