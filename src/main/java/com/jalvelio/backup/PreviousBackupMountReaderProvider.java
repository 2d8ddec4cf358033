/*
 * Opens the metadata channels of a previous mount and assembles a BackupMountReader from them. The
 * index chunks channel feeds a ChunkIndex, which a DataPackInputChannel uses with the backup key
 * and the caller's DecryptionService to read the index channel; the result is read sequentially
 * through the extra data key filter. The cache channel is optional: a missing cache file yields a
 * null cache reader. If a later channel fails to open, the channels already opened are closed
 * before the exception is rethrown.
 */
package com.jalvelio.backup;

import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.SeekableByteChannelCacheDataInput;
import com.jalvelio.common.StringResource;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.disk.BackupMountMetaInput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.NoSuchFileException;

/* package */ class PreviousBackupMountReaderProvider implements BackupMountReaderProvider {
    private final ExtraDataKeyFilter extraDataKeyFilter;
    private final SecureKey backupKey;
    private final BackupMountMetaInput mountMetaInput;
    private final StringResource stringResource;

    /* package */ PreviousBackupMountReaderProvider(ExtraDataKeyFilter extraDataKeyFilter,
                                                    SecureKey backupKey,
                                                    BackupMountMetaInput mountMetaInput,
                                                    StringResource stringResource) {
        this.extraDataKeyFilter = extraDataKeyFilter;
        this.backupKey = backupKey;
        this.mountMetaInput = mountMetaInput;
        this.stringResource = stringResource;
    }

    @Override
    public BackupMountReader openMountReader(DecryptionService decryptionService) throws IOException {
        // Opened outside any try, since a failure here leaves nothing open to close.
        SeekableByteChannel indexChunksChannel = mountMetaInput.openIndexChunksChannel();
        SeekableByteChannel indexChannel;
        try {
            indexChannel = mountMetaInput.openIndexChannel();
        } catch (IOException ex) {
            // Closes the already opened chunks channel so a failed index open does not leave it
            // open.
            indexChunksChannel.close();
            throw ex;
        }

        SeekableByteChannel cacheChannel;
        try {
            cacheChannel = mountMetaInput.openCacheChannel();
        } catch (NoSuchFileException ex) {
            cacheChannel = null;
        } catch (IOException ex) {
            // The nested try/finally closes the chunks channel even if closing the index channel
            // throws, in which case that close exception propagates instead of ex.
            try {
                indexChannel.close();
            } finally {
                indexChunksChannel.close();
            }
            throw ex;
        }

        // The same ChunkIndex goes both to the decrypting input channel and to the returned
        // reader.
        ChunkIndex chunkIndex = new ChunkIndex(indexChunksChannel);

        IndexSequentialReader indexReader = new IndexSequentialReader(
                new SequentialIndexDataInput(
                        extraDataKeyFilter,
                        new DataPackInputChannel(
                                IndexHeader.MAGIC,
                                indexChannel,
                                backupKey,
                                decryptionService,
                                chunkIndex
                        ),
                        stringResource
                )
        );

        // Null when the cache file was absent, so users of the returned reader must allow for no
        // cache.
        CacheReader cacheReader = (cacheChannel == null) ? null :
                new CacheReader(new SeekableByteChannelCacheDataInput(cacheChannel));

        return new BackupMountReader(chunkIndex, indexReader, cacheReader);
    }
}
