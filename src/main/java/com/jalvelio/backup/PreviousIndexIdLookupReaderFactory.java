/*
 * Creates, per mount, a reader that maps ids in the current index to ids in a previous index. When
 * a previous index id is configured, it opens the mount's lookup file in the account's index
 * directory for the backup date, reads its header, and checks that the header UUID equals the
 * expected previous index id before handing the reader out. With no previous index id it returns a
 * reader whose lookups all answer -1, whose close does nothing and whose header cannot be read.
 */
package com.jalvelio.backup;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataInput;
import com.jalvelio.common.file.FileService;
import com.jalvelio.indexio.PreviousIndexIdLookupDataInput;
import com.jalvelio.indexio.PreviousIndexIdLookupHeader;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;
import com.jalvelio.indexio.PreviousIndexIdLookupReaderImpl;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;

public class PreviousIndexIdLookupReaderFactory {
    private final FileService fileService;
    private final BackupLocationFactory backupLocationFactory;
    private final UUID accountId;
    private final long backupDateInSeconds;
    /**
     * Its presence alone decides which of the two readers create returns.
     */
    private final Optional<UUID> previousIndexId;


    public PreviousIndexIdLookupReaderFactory(FileService fileService,
                                              BackupLocationFactory backupLocationFactory,
                                              UUID accountId,
                                              long backupDateInSeconds,
                                              Optional<UUID> previousIndexId) {
        this.fileService = fileService;
        this.backupLocationFactory = backupLocationFactory;
        this.accountId = accountId;
        this.backupDateInSeconds = backupDateInSeconds;
        this.previousIndexId = previousIndexId;
    }

    PreviousIndexIdLookupReader create(UUID mountId) throws IOException {

        if (previousIndexId.isPresent()) {
            // The directory depends on the account and the backup date, not on the mount.
            Path indexDirectoryPath = backupLocationFactory.getIndexDirectoryPath(accountId,
                                                                                  new BackupDate(backupDateInSeconds));
            // The file name is the mount UUID string followed directly by "index.lookup" with no
            // separator, opened read-only.
            SeekableByteChannel channel = fileService.newByteChannel(
                    indexDirectoryPath.resolve(mountId.toString() + "index.lookup"),
                    StandardOpenOption.READ);
            BufferedSeekableByteChannelDataInput bufferedChannel = new BufferedSeekableByteChannelDataInput(channel);

            PreviousIndexIdLookupDataInput listIndexIdDataInput = new PreviousIndexIdLookupDataInput(bufferedChannel);

            PreviousIndexIdLookupReaderImpl previousIndexIdLookupReader = new PreviousIndexIdLookupReaderImpl(listIndexIdDataInput);
            // The header is read straight away so an id mismatch is caught before any lookup.
            PreviousIndexIdLookupHeader header = previousIndexIdLookupReader.readHeader();

            UUID uuid = header.getUuid();
            // On mismatch checkState throws IllegalStateException with both ids in the message;
            // the message is formatted even when the ids match.
            Preconditions.checkState(uuid.equals(previousIndexId.get()),
                                     MessageFormat.format("Index id lookup ids miss match Expected {0} - Actual {1}",
                                                          previousIndexId,
                                                          uuid));

            return previousIndexIdLookupReader;
        } else {
            // With no previous index there is nothing to open, so this reader owns no resources.
            return new PreviousIndexIdLookupReader() {
                @Override
                public void close() throws IOException {

                }

                public PreviousIndexIdLookupHeader readHeader() throws IOException {

                    throw new IllegalStateException("Index id lookup header should not be queried");
                }

                @Override
                public int getPreviousId(int currentId) throws IOException {
                    // Every current id maps to -1, whatever its value.
                    return -1;
                }
            };
        }

    }

}
