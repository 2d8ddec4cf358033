/*
 * Serves meta bytes for a local-copy backup, where each item's data is a plain file under
 * backupPath/meta. The first getDataMap call lists item paths from the index and gives each a null
 * value. readMeta loads a path's file on its first request, caches it in that map and returns a
 * copy. getMetaDataMap forces loading of every entry that is still null.
 */
package com.jalvelio.backup.meta;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.MetaItem;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class LocalMetaInput extends AbstractMetaInput  {
    /**
     * Null until the first getDataMap call; a null value inside it means that item's file has not
     * been read yet.
     */
    private Map<TreePath, byte[]> dataMap;

    public LocalMetaInput(Path backupPath, UUID metaEntryId, TreePath metaMountPath, SecureKey backupKey,
                          FileService fileService, SecurityServiceProvider securityServiceProvider,
                          StringResource stringResource) {
        super(backupPath, metaEntryId, metaMountPath, backupKey, fileService, securityServiceProvider,
                stringResource);
    }

    @Override
    public Map<TreePath, byte[]> getDataMap() throws IOException {
        if (dataMap == null) {
            HashMap<TreePath, byte[]> dataMap = Maps.newHashMap();
            for (IndexItemCommonEntry entry : readItems()) {
                // Duplicate paths in the index collapse to one key.
                dataMap.put(getRelativeItemPath(entry.getPath()), null);
            }
            // Assigned only after all entries are read, so an IOException in readItems leaves the
            // field null and the next call retries.
            this.dataMap = dataMap;
        }
        return dataMap;
    }

    @Override
    public byte[] readMeta(TreePath path) throws IOException {
        Map<TreePath, byte[]> dataMap = getDataMap();
        // A path the index did not list throws IllegalStateException instead of reading a file.
        Preconditions.checkState(dataMap.containsKey(path), "data entry not found %s",
                path.getFullPath(Joiner.on(File.separatorChar)));
        byte[] data = dataMap.get(path);
        if (data == null) {
            data = loadItemData(path);
            dataMap.put(path, data);
        }
        // The copy keeps callers from altering the cached bytes.
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public Map<TreePath, byte[]> getMetaDataMap() throws IOException {
        Map<TreePath, byte[]> metaDataMap = new HashMap<>();
        for (Entry<TreePath, byte[]> treePathEntry : getDataMap().entrySet()) {
            TreePath key = treePathEntry.getKey();
            if (treePathEntry.getValue() == null) {
                // readMeta also stores the loaded bytes in the cached map, so later calls skip the
                // file.
                metaDataMap.put(key, readMeta(key));
            } else {
                metaDataMap.put(key, treePathEntry.getValue());
            }
        }
        return metaDataMap;
    }

    private byte[] loadItemData(TreePath itemPath) throws IOException {
        // A relative path x/y resolves to backupPath/meta/x/y, joined with the platform separator.
        Path metaFilePath = backupPath.resolve("meta")
                .resolve(itemPath.getFullPath(Joiner.on(File.separatorChar)));
        // The size is read first so that MetaItem.warnIfExceeded sees it before the bytes are
        // loaded.
        long itemSize = fileService.size(metaFilePath);
        MetaItem.warnIfExceeded(itemPath, itemSize);
        return fileService.readAllBytes(metaFilePath);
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

        LocalMetaInput that = (LocalMetaInput) o;

        return dataMap != null ? dataMap.equals(that.dataMap) : that.dataMap == null;
    }

    @Override
    public int hashCode() {
        return dataMap != null ? dataMap.hashCode() : 0;
    }
}
