/*
 * Declares the download operations for one backup date. These cover the layout, with a conditional
 * form that skips an unchanged layout, and the transport key. They also cover each index's size,
 * index data and cache data, each streamed into a channel the caller supplies, with progress
 * callbacks.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.security.SecureKey;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.attribute.FileTime;
import java.util.Optional;
import java.util.UUID;

public interface BackupDownloadContext {
    BackupDate getBackupDate();

    /**
     * @return The layout data, or empty if the server layout timestamp is equal to isoLatestLayoutTimestamp
     */
    Optional<byte[]> downloadLayout(final FileTime isoLatestLayoutTimestamp) throws IOException, StoragePlatformException;

    /**
     * Unconditional form of the layout download, returning the layout bytes without a timestamp
     * check.
     */
    byte[] downloadLayout() throws IOException, StoragePlatformException;

    /**
     * Retrieves the transport key.
     */
    SecureKey getTransportKey() throws IOException, StoragePlatformException;

    long getIndexSize(UUID indexId) throws IOException, StoragePlatformException;

    void downloadIndex(UUID indexId, ProgressCallback progressCallback, SeekableByteChannel output) throws IOException, StoragePlatformException;

    void downloadCache(UUID indexId, ProgressCallback progressCallback, SeekableByteChannel output) throws IOException, StoragePlatformException;
}
