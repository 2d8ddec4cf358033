/*
 * Creates, for each mount, the writer that records previous index ids. With no previous index id,
 * it returns a writer that writes nothing and accepts only id -1. Otherwise it creates a new
 * lookup file in the backup date's index directory and stacks a buffered channel, a data output
 * and the writer on it. The previous index id is written as the header before the writer is
 * returned.
 */
package com.jalvelio.backup.estimation;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;
import com.jalvelio.common.file.FileService;
import com.jalvelio.indexio.PreviousIndexIdLookupDataOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupWriter;
import com.jalvelio.indexio.PreviousIndexIdLookupWriterImpl;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.UUID;

public class PreviousIndexIdLookupWriterFactory {

    private final FileService fileService;
    private final BackupLocationFactory backupLocationFactory;
    private final UUID accountId;
    /**
     * Wrapped in a BackupDate to pick the index directory.
     */
    private final long backupDateInSeconds;
    private final Optional<UUID> previousIndexId;

    public PreviousIndexIdLookupWriterFactory(FileService fileService, BackupLocationFactory backupLocationFactory, UUID accountId, long backupDateInSeconds, Optional<UUID> previousIndexId) {
        this.fileService = fileService;
        this.backupLocationFactory = backupLocationFactory;
        this.accountId = accountId;
        this.backupDateInSeconds = backupDateInSeconds;
        this.previousIndexId = previousIndexId;
    }

    PreviousIndexIdLookupWriter create(UUID mountId) throws IOException {
        if (!previousIndexId.isPresent()) {
            // Without a previous index every entry is new, so nothing is written
            return new PreviousIndexIdLookupWriter() {
                @Override
                public void close() {

                }

                @Override
                public void writeId(int id) {
                    // Any id other than -1 throws an IllegalStateException from Guava's
                    // checkState.
                    Preconditions.checkState(id == -1, "Entry's written here should be ADDED");
                }

                public void writeHeader(UUID indexId) {
                }
            };
        }

        Path indexDirectoryPath = backupLocationFactory.getIndexDirectoryPath(accountId, new BackupDate(backupDateInSeconds));
        SeekableByteChannel channel = fileService.newByteChannel(
                indexDirectoryPath.resolve(mountId.toString() + "index.lookup"),
                new OpenOption[]{StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE});

        BufferedSeekableByteChannelDataOutput bufferedChannel = new BufferedSeekableByteChannelDataOutput(channel);
        PreviousIndexIdLookupDataOutput listIndexIdDataOutput = new PreviousIndexIdLookupDataOutput(bufferedChannel);
        PreviousIndexIdLookupWriterImpl previousIndexIdLookupWriter = new PreviousIndexIdLookupWriterImpl(listIndexIdDataOutput);
        // The header goes in before the writer is handed out, so callers' ids always follow it.
        previousIndexIdLookupWriter.writeHeader(previousIndexId.get());
        return previousIndexIdLookupWriter;
    }
}
