/*
 * Serves restore item data from per-item files in the global area for thumbprints that the chain's
 * global threshold accepts, and passes every other item to the next lookup. For a global item, get
 * opens the file at the path the chain computes from the thumbprint and wraps the channel with the
 * tracker factory. It then reads one entry from that file using a key built from the thumbprint's
 * hash. isOpen and close only delegate to the next lookup, so the whole chain of lookups shares
 * its lifetime.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.file.FileService;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.restore.RestoreItemData;
import com.jalvelio.restore.RestoreItemDataLookup;
import com.jalvelio.restore.RestoreItemDataMissingException;
import com.jalvelio.restore.RestoreItemDataReadException;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.snapshot.GlobalPayloadContainerReader;
import com.jalvelio.snapshot.SeeekableByteChannelTrackerFactory;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

class GlobalRestoreItemDataLookup implements RestoreItemDataLookup {
    private final FileService fileService;
    private final DecryptionService decryptionService;
    private final SnapshotBackupChain chain;
    private final RestoreItemDataLookup next;
    private final SeeekableByteChannelTrackerFactory seeekableByteChannelTrackerFactory;

    GlobalRestoreItemDataLookup(FileService fileService, DecryptionService decryptionService, SnapshotBackupChain chain, RestoreItemDataLookup next,
                                SeeekableByteChannelTrackerFactory seeekableByteChannelTrackerFactory) {
        this.fileService = fileService;
        this.decryptionService = decryptionService;
        this.chain = chain;
        this.next = next;
        this.seeekableByteChannelTrackerFactory = seeekableByteChannelTrackerFactory;
    }

    @Override
    public boolean isOpen() {
        return next.isOpen();
    }

    @Override
    public int map(int itemId, Thumbprint thumbprint) throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException {
        // Identity mapping; the next lookup's map is applied only inside get, for items routed to
        // it.
        return itemId;
    }

    @Override
    public RestoreItemData get(int itemId, Thumbprint thumbprint, long totalSize, long offsetFromFirstItemInBytes)
            throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException {
        if (this.chain.getGlobalThreshold().test(thumbprint)) {
            try {
                Path itemPath = this.chain.getGlobalItemPath(thumbprint);
                SeekableByteChannel channel;
                try {
                    // A failure to open the file is reported as missing data rather than a read
                    // error, while interruption is rethrown unchanged.
                    channel = this.seeekableByteChannelTrackerFactory.create(this.fileService.newByteChannel(itemPath, StandardOpenOption.READ));
                } catch (InterruptedIOException ex) {
                    throw ex;
                } catch (IOException ex) {
                    throw new RestoreItemDataMissingException();
                }
                SeekableByteChannelSnapshotDataInput input = new SeekableByteChannelSnapshotDataInput(channel);
                // The key comes from the item's own thumbprint hash; the backup key plays no part
                // here.
                GlobalPayloadContainerReader reader = new GlobalPayloadContainerReader(new SecureKey(thumbprint.getHash().getData()), this.decryptionService, input);
                PayloadEntryReader entry = reader.readEntry();
                return new SnapshotRestoreItemData(entry);
            } catch (InterruptedIOException ex) {
                throw ex;
            } catch (IOException ex) {
                // Any other I/O failure while building the reader or reading the entry becomes
                // RestoreItemDataReadException.
                throw new RestoreItemDataReadException(ex);
            }
        }
        // Items the threshold rejects get the next lookup's id mapping before its get is called.
        itemId = this.next.map(itemId, thumbprint);
        return this.next.get(itemId, thumbprint, totalSize, offsetFromFirstItemInBytes);
    }

    @Override
    public void close() throws IOException {
        next.close();
    }
}
