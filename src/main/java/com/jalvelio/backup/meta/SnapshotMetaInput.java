/*
 * Serves meta bytes for a snapshot backup, fetching item data through a SnapshotPayloadInput
 * rather than from plain files. The first getDataMap call reads the index entries, then opens one
 * item-data lookup for metaMountPath and loads every item's bytes at once. Items with EMBEDDED
 * hashes take their bytes from the hash; all other items are assembled from DATA chunks until END.
 * The loaded map is cached, readMeta returns copies from it, and restore failures surface as
 * IOException.
 */
package com.jalvelio.backup.meta;

import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.disk.MetaItem;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.restore.RestoreItemData;
import com.jalvelio.restore.RestoreItemDataCorruptedException;
import com.jalvelio.restore.RestoreItemDataLookup;
import com.jalvelio.restore.RestoreItemDataMissingException;
import com.jalvelio.restore.RestoreItemDataReadException;
import com.jalvelio.restore.snapshot.SnapshotPayloadInput;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SnapshotMetaInput extends AbstractMetaInput {
    private final StringResource strRes;
    private final SnapshotPayloadInput input;
    // lazy loaded
    private Map<TreePath, byte[]> dataMap;

    public SnapshotMetaInput(Path snapshotPath, UUID metaEntryId, TreePath metaMountPath,
                             SecureKey backupKey, SnapshotPayloadInput input, StringResource strRes,
                             FileService fileService, SecurityServiceProvider securityServiceProvider) {
        super(snapshotPath, metaEntryId, metaMountPath, backupKey, fileService, securityServiceProvider, strRes);
        this.strRes = strRes;
        this.input = input;
    }

    @Override
    public Set<TreePath> listMeta() throws IOException {
        Map<TreePath, byte[]> dataMap = getDataMap();
        return dataMap.keySet();
    }

    @Override
    public byte[] readMeta(TreePath path) throws IOException {
        Map<TreePath, byte[]> dataMap = getDataMap();
        Preconditions.checkState(dataMap.containsKey(path), "data entry not found %s",
                path.getFullPath(Joiner.on(File.separatorChar)));
        byte[] data = dataMap.get(path);
        // All bytes are loaded eagerly, so no lazy load happens here; the copy keeps the cached
        // array intact.
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public Map<TreePath, byte[]> getMetaDataMap() throws IOException {
        // Returns the cached map itself, not a copy, so changes made by the caller reach later
        // readMeta calls.
        return getDataMap();
    }

    @Override
    public Map<TreePath, byte[]> getDataMap() throws IOException {
        if (dataMap == null) {
            final List<IndexItemCommonEntry> items = readItems();
            // The field is set only after every item has loaded, so a failure leaves it null and
            // the next call reads everything again.
            dataMap = readItemData(items);
        }
        return dataMap;
    }

    Map<TreePath, byte[]> readItemData(List<IndexItemCommonEntry> items) throws IOException {
        Map<TreePath, byte[]> dataMap = Maps.newHashMap();
        try (final SecurityService securityService = securityServiceProvider.create();
             final RestoreItemDataLookup lookup =
                     input.openItemDataLookup(metaMountPath, securityService, seekableByteChannel -> seekableByteChannel)) {
            collectItemData(dataMap, items, lookup);
        }
        return dataMap;
    }

    void collectItemData(Map<TreePath, byte[]> dataMap, List<IndexItemCommonEntry> items, RestoreItemDataLookup lookup) throws IOException {
        try {
            // One 64 KiB buffer is reused for every chunk of every item.
            final ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
            for (IndexItemCommonEntry item : items) {
                final Thumbprint thumbprint = item.getThumbprint();
                final HashType hashType = thumbprint.getHash().getType();
                // An item with hash type NONE throws IllegalStateException and aborts the whole
                // load.
                Preconditions.checkState(hashType != HashType.NONE, "hash type not supported (%s)", hashType);
                byte[] itemData = getItemData(lookup, buffer, item, thumbprint, hashType);
                dataMap.put(getRelativeItemPath(item.getPath()), itemData);
            }
        } catch (RestoreItemDataMissingException | RestoreItemDataCorruptedException | RestoreItemDataReadException ex) {
            // The three restore exceptions are wrapped so callers deal only with IOException, and
            // the partly filled map is never assigned to the field.
            throw new IOException("Could not restore backup meta", ex);
        }
    }

    private byte[] getItemData(RestoreItemDataLookup lookup, ByteBuffer buffer, IndexItemCommonEntry item, Thumbprint thumbprint, HashType hashType) throws RestoreItemDataMissingException, RestoreItemDataCorruptedException, RestoreItemDataReadException, InterruptedIOException {
        final byte[] itemData;
        // For EMBEDDED hashes the hash bytes themselves serve as the item's content, so no lookup
        // is made.
        if (hashType == HashType.EMBEDDED) {
            itemData = thumbprint.getHash().getData();
        } else {
            itemData = getMetaBytes(lookup, buffer, item);
        }
        return itemData;
    }

    private byte[] getMetaBytes(RestoreItemDataLookup lookup, ByteBuffer buffer, IndexItemCommonEntry item) throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException, RestoreItemDataCorruptedException {
        // Each item's RestoreItemData closes as soon as its bytes have been copied out.
        try (final RestoreItemData itemData = lookup.get(item.getId(), item.getThumbprint(), 0, 0)) {
            return readItemData(item, itemData, buffer);
        }
    }

    private byte[] readItemData(IndexItemCommonEntry item, RestoreItemData itemData, ByteBuffer buffer) throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataCorruptedException {
        // The thumbprint size fixes the array length before any chunk is read.
        long itemSize = item.getThumbprint().getSize();
        MetaItem.warnIfExceeded(item.getPath(), itemSize);
        final byte[] data = Memory.newByteArray((int) itemSize);
        int itemOffset = 0;
        while (true) {
            final Chunk chunk = itemData.readChunk(buffer);
            switch (chunk.getType()) {
                case DATA:
                    // Each DATA chunk must start at offset 0 of its own data, and chunks are
                    // appended back to back; more bytes than itemSize make System.arraycopy throw
                    // IndexOutOfBoundsException.
                    Preconditions.checkState(chunk.getDataOffset() == 0, "patch unsupported");
                    System.arraycopy(chunk.getData(), chunk.getDataOffset(), data, itemOffset, chunk.getDataLength());
                    itemOffset += chunk.getDataLength();
                    break;
                case END:
                    // With itemSize 100 and DATA chunks of 60 and 40 bytes, offsets 0-59 and 60-99
                    // are filled, and END sees 100 and returns; chunks totalling 90 fail this
                    // check.
                    Preconditions.checkState(itemOffset == itemSize,
                            "item is missing chunks, read only %s of %s bytes", itemOffset, itemSize);
                    return data;
                default:
                    // Any chunk type other than DATA or END stops reading with
                    // IllegalStateException.
                    throw new IllegalStateException("unsupported chunk type " + chunk.getType());
            }
        }

    }

    // equals & hashCode do not depend on fileService

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SnapshotMetaInput that = (SnapshotMetaInput) o;

        // Compares the string resource and the loaded map; two instances that have not loaded yet
        // are equal when their string resources are.
        return strRes.equals(that.strRes) && (dataMap != null ? dataMap.equals(that.dataMap) : that.dataMap == null);
    }

    @Override
    public int hashCode() {
        int result = strRes.hashCode();
        result = 31 * result + (dataMap != null ? dataMap.hashCode() : 0);
        return result;
    }
}
