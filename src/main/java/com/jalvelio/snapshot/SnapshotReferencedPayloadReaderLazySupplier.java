/*
 * Opens all payload files on the first get() and caches the resulting reader until close. Each
 * file channel is wrapped by the tracker factory, read through a 128 KiB-window input and parsed
 * by a PayloadReader, whose header gives the container id used as the map key. Every PayloadReader
 * gets a constant supplier of the very reader being built, so references between these files
 * resolve through the same map.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.file.FileService;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

class SnapshotReferencedPayloadReaderLazySupplier implements SnapshotReferencedPayloadReaderSupplier {
    private final DecryptionService decryption;
    private final SecureKey backupKey;
    private final ImmutableList<Path> payloadFilePaths;
    private final FileService fileService;
    private final SeeekableByteChannelTrackerFactory seeekableByteChannelTrackerFactory;
    private SnapshotReferencedPayloadReader reader;

    SnapshotReferencedPayloadReaderLazySupplier(
            DecryptionService decryption,
            SecureKey backupKey,
            ImmutableList<Path> payloadFilePaths,
            FileService fileService,
            SeeekableByteChannelTrackerFactory seeekableByteChannelTrackerFactory) {
        this.decryption = decryption;
        this.backupKey = backupKey;
        this.payloadFilePaths = payloadFilePaths;
        this.fileService = fileService;
        this.seeekableByteChannelTrackerFactory = seeekableByteChannelTrackerFactory;
    }

    @Override
    public SnapshotReferencedPayloadReader get() throws IOException {
        if (reader != null) {
            return reader;
        }

        // Filled after the reader is created; the reader sees the entries because it holds this
        // same map.
        Map<Short, SnapshotReaderContainer> containerIdSnapshotReaderMap = Maps.newHashMap();

        SnapshotReferencedPayloadReader referencedPayloadReader =
                new SnapshotReferencedPayloadReader(containerIdSnapshotReaderMap);
        SnapshotReferencedPayloadReaderSupplier snapshotReferencedPayloadReaderSupplier =
                new SnapshotReferencedPayloadReaderConstantSupplier(referencedPayloadReader);

        for (Path payloadFilePath : payloadFilePaths) {
            SnapshotDataInput dataInput = new SeekableByteChannelSnapshotDataInput(
                    seeekableByteChannelTrackerFactory.create(
                            fileService.newByteChannel(payloadFilePath)
                    )
            );
            PayloadReader snapshotReader = new PayloadReader(
                    backupKey,
                    decryption,
                    dataInput,
                    snapshotReferencedPayloadReaderSupplier,
                    PayloadReader.CancelEntryHandler.UNSUPPORTED
            );
            // Reading the header yields the container id; a later file with the same id replaces
            // the earlier map entry.
            PayloadHeader header = snapshotReader.header();
            containerIdSnapshotReaderMap.put(header.getContainerId(),
                    new SnapshotReaderContainer(dataInput, snapshotReader));
        }

        // Cached only after every file is opened, so if one fails, the next get() starts over.
        reader = referencedPayloadReader;
        return referencedPayloadReader;
    }

    @Override
    public void close() throws IOException {
        // The field is cleared before closing, so a later get() builds a new reader instead of
        // returning a closed one.
        SnapshotReferencedPayloadReader reader = this.reader;
        this.reader = null;
        if (reader != null) {
            reader.close();
        }
    }
}
