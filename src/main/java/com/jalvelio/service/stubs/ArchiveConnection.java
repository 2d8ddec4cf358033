/*
 * Declares an outbound channel for a layout given as bytes and index files given by path with size
 * counts; it does not extend AutoCloseable.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.StoragePlatformException;

import java.io.IOException;
import java.nio.file.Path;

public interface ArchiveConnection {
    void sendLayout(byte[] bytes) throws IOException, StoragePlatformException;

    void sendIndex(Path index, int size, int total)
            throws IOException, StoragePlatformException;

    void close() throws IOException, StoragePlatformException;
}
