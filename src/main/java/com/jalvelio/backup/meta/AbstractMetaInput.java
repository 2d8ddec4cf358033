/*
 * Shared base for meta inputs that read a backup's meta index and map each listed item to its
 * bytes. readItems opens <metaEntryId>.index under backupPath as an encrypted data pack, decrypts
 * it with backupKey and collects the item entries in file order. Subclasses turn those entries
 * into the map that getDataMap returns, keyed by paths made relative to metaMountPath through
 * getRelativeItemPath. listMeta exposes only that map's keys.
 */
package com.jalvelio.backup.meta;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.index.AbstractIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("squid:S1610")
abstract class AbstractMetaInput implements MetaInput {
    /**
     * Directory holding the <metaEntryId>.index file; subclasses resolve further files against it.
     */
    protected final Path backupPath;
    protected final UUID metaEntryId;
    protected final TreePath metaMountPath;
    protected final SecureKey backupKey;
    protected final SecurityServiceProvider securityServiceProvider;
    protected final FileService fileService;
    private final StringResource stringResource;

    AbstractMetaInput(Path backupPath, UUID metaEntryId, TreePath metaMountPath, SecureKey backupKey,
                      FileService fileService, SecurityServiceProvider securityServiceProvider,
                      StringResource stringResource) {
        this.backupPath = backupPath;
        this.metaEntryId = metaEntryId;
        this.metaMountPath = metaMountPath;
        this.backupKey = backupKey;
        this.securityServiceProvider = securityServiceProvider;
        this.fileService = fileService;
        this.stringResource = stringResource;
    }

    /**
     * Subclasses decide when the map is built and whether its values already hold bytes; both
     * subclasses key it by paths from getRelativeItemPath.
     */
    protected abstract Map<TreePath, byte[]> getDataMap() throws IOException;

    @Override
    public Set<TreePath> listMeta() throws IOException {
        final Map<TreePath, byte[]> dataMap = getDataMap();
        // The key set is a view of the subclass's map, not a copy, so it reflects later changes to
        // that map.
        return dataMap.keySet();
    }

    TreePath getRelativeItemPath(TreePath itemPath) {
        // Throws IllegalStateException for an item outside the mount path. Otherwise it drops the
        // mount path's leading elements: mount a/b (2 elements) and item a/b/c/d (4 elements) give
        // subPath(2, 4), which is c/d.
        Preconditions.checkState(metaMountPath.isAncestorOf(itemPath));
        return itemPath.subPath(metaMountPath.getElementCount(), itemPath.getElementCount());
    }

    List<IndexItemCommonEntry> readItems() throws IOException {
        final Path metaIndexPath =
                backupPath.resolve(metaEntryId.toString() + ".index");

        // type id of the backup index data pack
        try (final DecryptionService decryption = securityServiceProvider.create();
             final DataPackInputChannel dataPackInputChannel =
                     new DataPackInputChannel(IndexHeader.MAGIC,
                             fileService.newByteChannel(metaIndexPath), backupKey,
                             decryption);
             final IndexSequentialReader reader = new IndexSequentialReader(
                     new SequentialIndexDataInput(ExtraDataKeyFilter.DEFAULT,
                             dataPackInputChannel, stringResource))) {
            return collectItems(reader);
        }
    }

    List<IndexItemCommonEntry> collectItems(IndexSequentialReader reader) throws IOException {
        final List<IndexItemCommonEntry> items = Lists.newArrayList();
        IndexEntry entry;
        final CollectItemEntryVisitor visitor = new CollectItemEntryVisitor(items);
        // A null from readEntry marks the end of the index, so an empty index yields an empty
        // list.
        while ((entry = reader.readEntry()) != null) {
            entry.accept(visitor);
        }
        return items;
    }

    /**
     * Only the IndexItemCommonEntry overload is overridden here; it appends those entries to the
     * caller's list in read order.
     */
    private static class CollectItemEntryVisitor extends AbstractIndexEntryVisitor {
        private final List<IndexItemCommonEntry> items;

        CollectItemEntryVisitor(List<IndexItemCommonEntry> items) {
            this.items = items;
        }

        @Override
        public void visit(IndexItemCommonEntry indexItemEntry) {
            items.add(indexItemEntry);
        }
    }
    
}
