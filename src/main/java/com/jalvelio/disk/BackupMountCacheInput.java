package com.jalvelio.disk;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;

/**
 * Provides a channel for reading the mount cache.
 *
 */
interface BackupMountCacheInput {

    /**
     * Opens a channel for reading the mount cache.
     */
    SeekableByteChannel openCacheChannel() throws IOException;
}
