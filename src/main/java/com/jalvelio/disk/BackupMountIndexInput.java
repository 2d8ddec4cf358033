package com.jalvelio.disk;

import com.jalvelio.scan.MountInput;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;

/**
 * <p>
 * Provides channels for reading the mount index.
 * </p>
 *
 */
public interface BackupMountIndexInput {

    /**
     * Tells whether the index to read is present.
     */
    boolean exists();

    /**
     * Opens an index channel to read the index.
     *
     * @return - a seekable byte channel with the index
     * @throws IOException
     */
    SeekableByteChannel openIndexChannel() throws IOException;

    /**
     * Lets the input attach to the path through the given connection manager before channels are
     * opened.
     */
    void connectPath(MountInput.ConnectionManager connectionManager);

    /**
     * Opens a channel for random access into the index.
     */
    SeekableByteChannel openIndexRandomAccessIndexChannel() throws IOException;

    /**
     * Opens a channel for the info that goes with random index access.
     */
    SeekableByteChannel openIndexRandomAccessInfoChannel() throws IOException;

    /**
     * Opens a channel for reading the index chunks file.
     *
     * @return - a seekable byte channel with the index chunks info
     * @throws IOException
     */
    SeekableByteChannel openIndexChunksChannel() throws IOException;
}
