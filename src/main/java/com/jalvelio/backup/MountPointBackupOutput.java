/*
 * Describes the output side of backing up one mount point: writers for the index, pre-index,
 * payload and cache, a reader for an interim index, and upload, size and cleanup calls.
 * Implementations are Closeable, so their owner closes them when done.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.scan.MountInput;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

public interface MountPointBackupOutput extends Closeable{
    UUID getMountId();

    /**
     * The caller supplies and keeps the digester that the written index bytes pass through; the
     * header customizer is optional.
     */
    IndexOutput openIndexWriter(TreePath mountReferencePath, Optional<IndexHeaderCustomizer> headerCustomizer, MessageDigest indexDigester) throws IOException;

    IndexOutput openPreIndexWriter(TreePath mountReferencePath, MessageDigest indexDigester) throws IOException;

    /**
     * The payload index and count come from the mount point's descriptor (getIndex and
     * getIndexCount); the stop id is shared and can change during the run.
     */
    MountPointPayloadWriter openPayloadWriter(String payloadName, int payloadIndex, int payloadCount, PayloadType payloadType, AtomicInteger stopItemId, BackupProgressCallback progressCallback, CancellationToken cancellationToken,
											  SmokeSignalsAccumulator smokeSignalsAccumulator, BackupPerformance performance) throws
            IOException, NoSuchAlgorithmException, NoSuchPaddingException, StoragePlatformException, KeyStoreException, KeyManagementException;

    /**
     * Takes the same kind of suffix that MountPointBackupMountOutputControlFactory passes on to
     * the output control as outputCacheSuffix.
     */
    CacheWriter openCacheWriter(String outputCacheSuffix) throws IOException;

    long getIndexSize() throws IOException;

    /**
     * The suffix pairs with the inputIndexSuffix that the output control is given.
     */
    IndexSequentialReader getInterimIndexReader(String inputIndexSuffix) throws IOException;

    void deleteEmptyOutput() throws IOException;

    /**
     * Uploads the index; the payload index and count come from the mount point's descriptor, as
     * for openPayloadWriter.
     */
    void uploadIndex(int payloadIndex, int payloadCount) throws IOException, StoragePlatformException;

    /**
     * Lets a connection manager connect this output's path, as LocalBackupMountInput.connectPath
     * does for its backup folder.
     */
    void connectPath(MountInput.ConnectionManager connectionManager);

    Path getIndexPath();
}
