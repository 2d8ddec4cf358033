/*
 * Disk-backed ScanEntryCache. shouldCache() applies the enabled flag and the size threshold. The
 * first cache() call after construction or close() starts a ScanEntryDiskCacheStrategy for the
 * given container path. Every cache() call commits its list to that strategy and adds to running
 * time and count totals. Iteration is passed through to the strategy, and close() releases it so
 * the next cache() starts a new session.
 */
package com.jalvelio.disk.cache;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.ScanItemDataComparator;
import com.jalvelio.scan.ScanEntry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;

import jakarta.annotation.Nonnull;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanEntryCacheService implements ScanEntryCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanEntryCacheService.class);

    private final FileService fileService;

    private final StringResource stringResource;

    private final ScanEntryDiskCachePath scanEntryDiskCachePath;

    private final ScanItemDataComparator scanItemDataComparator;

    private final CacheEntryComparator cacheEntryComparator;

    private final CacheIO cacheIO;

    private final int cacheThreshold;

    private final int cacheRangeSize;

    private final boolean cacheEnabled;

    /**
     * Null outside a caching session; whether it is set is what marks a session as open.
     */
    private ScanEntryDiskCacheStrategy currentScanEntryDiskCache;

    private long totalElapsed;

    private int totalCached;

    private Stopwatch stopwatch;

    ScanEntryCacheService(ScanEntryDiskCachePath scanEntryDiskCachePath,
                          TreePathFactory treePathFactory,
                          FileService fileService,
                          StringResource stringResource,
                          int cacheThreshold,
                          int cacheRangeSize,
                          boolean cacheEnabled) {
        this.scanEntryDiskCachePath = scanEntryDiskCachePath;
        this.scanItemDataComparator = new ScanItemDataComparator(treePathFactory);
        this.cacheEntryComparator = new CacheEntryComparator(treePathFactory);
        this.cacheIO = new CacheIO(fileService, new ObjectMapper(), stringResource);
        this.cacheThreshold = cacheThreshold;
        this.cacheRangeSize = cacheRangeSize;
        this.cacheEnabled = cacheEnabled;
        this.fileService = fileService;
        this.stringResource = stringResource;
    }

    @Override
    public boolean shouldCache(List<ScanEntry> list) {
        // With a threshold of 0 every list qualifies, even an empty one; with a threshold of 1000,
        // a list of 999 stays in memory.
        return cacheEnabled && list.size() >= cacheThreshold;
    }

    @Override
    public boolean isCached() {
        return totalCached > 0;
    }

    public int getCachedCount() {
        return totalCached;
    }

    /**
     * Does not consult shouldCache() or cacheEnabled, so a list passed here is committed even when
     * caching is disabled.
     */
    public void cache(TreePath containerPath, List<ScanEntry> list) {
        // The containerPath of the first call fixes the strategy for the whole session; paths
        // passed on later calls before close() are not used.
        if (currentScanEntryDiskCache == null) {
            this.stopwatch = Stopwatch.createUnstarted();
            this.totalElapsed = 0;
            this.totalCached = 0;
            this.currentScanEntryDiskCache = new ScanEntryDiskCacheStrategy(
                    scanEntryDiskCachePath.get(), cacheIO, scanItemDataComparator,
                    cacheEntryComparator, fileService, stringResource, containerPath, cacheRangeSize);
        }
        int currentSize = list.size();
        // The stopwatch is reused across calls, so it is reset before being started again.
        this.stopwatch.reset().start();
        this.currentScanEntryDiskCache.commit(list);
        long currentElapsed = this.stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
        this.totalElapsed += currentElapsed;
        // Totals are updated only after commit returns, so a commit that throws leaves totalCached
        // and totalElapsed unchanged.
        this.totalCached += currentSize;
        // The last argument is in whole minutes, truncated: a total of 59999 ms logs as 0.
        LOGGER.info(stringResource.format("scanentry.disk.cache.stats.0.entries.took.1.total.2.took.3",
                currentSize, currentElapsed, totalCached, Duration.ofMillis(this.totalElapsed).toMinutes()
        ));
    }

    @Nonnull
    @Override
    public Iterator<ScanEntry> iterator() {
        // Before the first cache() or after close() there is nothing to replay, so an empty
        // iterator is returned.
        if (this.currentScanEntryDiskCache == null) {
            return Collections.emptyIterator();
        } else {
            return this.currentScanEntryDiskCache.iterator();
        }
    }

    @Override
    public void close() {
        if (this.currentScanEntryDiskCache == null) {
            return;
        }
        // Resetting totalCached makes isCached() false again. Clearing the strategy lets the next
        // cache() begin a fresh session and makes a repeated close() a no-op.
        this.totalCached = 0;
        this.currentScanEntryDiskCache.close();
        this.currentScanEntryDiskCache = null;
    }

}
