/*
 * Builds a scan entry list provider backed by a disk cache, reading the current settings and
 * passing the shared path, tree path factory, file service and strings into a new
 * ScanEntryCacheService.
 */
package com.jalvelio.disk.cache;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;

public class ScanEntryCacheFactory {

    private final ScanEntryDiskCachePath scanEntryDiskCachePath;

    private final ScanEntryCacheSettings scanEntryCacheSettings;

    private final TreePathFactory treePathFactory;

    private final FileService fileService;

    private final StringResource stringResource;

    public ScanEntryCacheFactory(ScanEntryDiskCachePath scanEntryDiskCachePath,
                                 ScanEntryCacheSettings scanEntryCacheSettings,
                                 TreePathFactory treePathFactory,
                                 FileService fileService,
                                 StringResource stringResource) {
        this.scanEntryDiskCachePath = scanEntryDiskCachePath;
        this.scanEntryCacheSettings = scanEntryCacheSettings;
        this.treePathFactory = treePathFactory;
        this.fileService = fileService;
        this.stringResource = stringResource;
    }

    /**
     * Each call makes a new cache service, with its own comparators and ObjectMapper, wrapped in a
     * new provider. Providers share no cache state except the directory from
     * ScanEntryDiskCachePath. Settings are read at call time, so a change only affects providers
     * created afterwards.
     */
    public ScanEntryListProvider create() {
        ScanEntryCacheService scanEntryCacheService = new ScanEntryCacheService(
                scanEntryDiskCachePath,
                treePathFactory,
                fileService,
                stringResource,
                scanEntryCacheSettings.getCacheThreshold(),
                scanEntryCacheSettings.getCacheRangeSize(),
                scanEntryCacheSettings.getCacheEnabled());
        return new ScanEntryListProviderService(scanEntryCacheService);
    }


}
