/*
 * Holds the file service, backup key, payload file paths and channel tracker factory, and creates
 * a lazy supplier from them for a given decryption service. Nothing is opened here; each supplier
 * opens the files on its own first get().
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.file.FileService;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;

public class SnapshotReferencedPayloadReaderSupplierFactory {
    private final SecureKey backupKey;
    private final ImmutableList<Path> payloadFilePaths;
    private final FileService fileService;
    private final SeeekableByteChannelTrackerFactory seeekableByteChannelTrackerFactory;

    public SnapshotReferencedPayloadReaderSupplierFactory(
            FileService fileService,
            SecureKey backupKey,
            ImmutableList<Path> payloadFilePaths,
            SeeekableByteChannelTrackerFactory seeekableByteChannelTrackerFactory) {
        this.backupKey = backupKey;
        this.payloadFilePaths = payloadFilePaths;
        this.fileService = fileService;
        this.seeekableByteChannelTrackerFactory = seeekableByteChannelTrackerFactory;
    }

    /**
     * Each call returns a new supplier with its own cache, so two suppliers open the files
     * separately and each holds its own open files once used.
     */
    public SnapshotReferencedPayloadReaderSupplier create(
            final DecryptionService decryption
    ) {
        return new SnapshotReferencedPayloadReaderLazySupplier(
                decryption,
                backupKey,
                payloadFilePaths,
                fileService,
                seeekableByteChannelTrackerFactory
        );
    }
}
