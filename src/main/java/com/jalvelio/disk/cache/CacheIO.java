/*
 * Persists cache entries as JSON files in a cache directory and reads each back once. save()
 * writes a header file and a data file named after a fresh random commit id. load() takes a header
 * carrying that id, reads the matching data file and then deletes every file of that commit. IO
 * failures surface as ScanEntryDiskCacheException.
 */
package com.jalvelio.disk.cache;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public class CacheIO {

    private final FileService fileService;

    private final ObjectMapper objectMapper;

    private final StringResource stringResource;

    public CacheIO(FileService fileService, ObjectMapper objectMapper, StringResource stringResource) {
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.stringResource = stringResource;
    }

    public void save(CacheData cacheData, Path cachePath) {
        // checkNotNull throws NullPointerException with the message. checkState throws
        // IllegalStateException for a null or empty list, since the header needs a first and a
        // last name.
        Preconditions.checkNotNull(cacheData, stringResource.getString("scanentry.disk.cache.data.may.not.be.null"));
        List<ScanItemData> items = cacheData.getItems();
        Preconditions.checkState(items != null && !items.isEmpty(),
                stringResource.getString("scanentry.disk.cache.items.need.to.be.present.for.saving"));
        try {
            // A random UUID keeps commits in the same directory apart. It prefixes both file names
            // and is stored in the header so that load() can find the data.
            String commitId = UUID.randomUUID().toString();
            CacheHeader cacheHeader = new CacheHeader(commitId, items.get(0).getName(),
                    items.get(items.size() - 1).getName());
            // Both files land directly in cachePath, as <commitId>.header and <commitId>.data,
            // header first.
            objectMapper.writeValue(cachePath.resolve(commitId + ".header").toFile(), cacheHeader);
            objectMapper.writeValue(cachePath.resolve(commitId + ".data").toFile(), cacheData);
        } catch (IOException e) {
            throw new ScanEntryDiskCacheException(
                    stringResource.getString("scanentry.disk.cache.could.not.save.to.disk"),
                    e);
        }
    }

    /**
     * A header built from CacheData has no commit id and is rejected here with
     * NullPointerException; only headers carrying an id written by save() can be loaded. The
     * finally block runs whether reading succeeded or failed, and its prefix match removes both
     * the .header and .data files, so each entry can be loaded only once.
     */
    CacheData load(CacheHeader cacheHeader, Path cachePath) {
        Preconditions.checkNotNull(cacheHeader, stringResource.getString("scanentry.disk.cache.data.may.not.be.null"));
        String commitId = cacheHeader.getCommitId();
        Preconditions.checkNotNull(commitId,
                stringResource.getString("scanentry.disk.cache.need.to.commit.before.retrieving"));
        Path cacheDataPath = cachePath.resolve(commitId + ".data");
        try {
            return objectMapper.readValue(cacheDataPath.toFile(), CacheData.class);
        } catch (IOException e) {
            throw new ScanEntryDiskCacheException(
                    stringResource.getString("scanentry.disk.cache.could.not.load.entry.items"),
                    e);
        } finally {
            // remove the files written for this commit
            fileService.deleteFiles(cachePath, stringResource, CancellationToken.DISABLED,
                    path -> path.getFileName().toString().startsWith(commitId));
        }
    }
}
