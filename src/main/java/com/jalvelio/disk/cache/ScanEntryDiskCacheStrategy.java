/*
 * Spills scan entries to a folder on disk named after the current commit. commit passes each entry
 * through the bucket collector. The scan items it yields are sorted, turned into ScanItemData and
 * saved as size-limited chunks, which are merged with existing chunks whose headers report
 * containing them. Entries of other types stay in the collector. iterator replays everything
 * grouped by ScanEntryType value, reading item chunks in header order, and deletes the folder once
 * nothing is left. commitId is the shared state: commit sets it, iterator and close need it, and
 * clear resets it.
 */
package com.jalvelio.disk.cache;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.ScanEntryTreePathComparator;
import com.jalvelio.disk.ScanItemDataComparator;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache strategy.
 * Scan items are sorted before being written to the disk cache; other entry types are kept in memory buckets.
 */
public class ScanEntryDiskCacheStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanEntryDiskCacheStrategy.class);

    /**
     * getCacheEntries reads only files ending in HEADER_SUFFIX, while the iterator's hasNext looks
     * only for files ending in DATA_SUFFIX.
     */
    static final String HEADER_SUFFIX = ".header";
    static final String DATA_SUFFIX = ".data";
    /**
     * Each commit cycle gets its own folder under cachePath: this prefix followed by a random
     * UUID.
     */
    private static final String CACHE_PATH_PREFIX = "scanEntries-";

    // instance members
    private final Path cachePath;
    private final ObjectMapper objectMapper;
    private final ScanEntryBucketCollector bucketCollector;
    private final CacheIO cacheIO;
    private final ScanItemDataComparator scanItemDataComparator;
    private final CacheEntryComparator cacheEntryComparator;
    private final FileService fileService;
    private final StringResource stringResource;
    private final TreePath containerPath;
    /**
     * Maximum number of items per saved chunk. It must be at least 1: commit(Path, List) removes
     * this many per pass, so a zero would never shrink the list.
     */
    private final int cacheRangeSize;

    /**
     * Null until the first commit after construction or clear. While set, it names the cache
     * folder and marks data as cached.
     */
    private UUID commitId;

    ScanEntryDiskCacheStrategy(
            Path cachePath,
            CacheIO cacheIO,
            ScanItemDataComparator scanItemDataComparator,
            CacheEntryComparator cacheEntryComparator,
            FileService fileService,
            StringResource stringResource,
            TreePath containerPath,
            int cacheRangeSize) {

        // Used only to read CacheHeader JSON from .header files.
        objectMapper = new ObjectMapper();
        bucketCollector = new ScanEntryBucketCollector();

        this.cachePath = cachePath;
        this.cacheIO = cacheIO;
        this.scanItemDataComparator = scanItemDataComparator;
        this.cacheEntryComparator = cacheEntryComparator;
        this.fileService = fileService;
        this.stringResource = stringResource;
        this.containerPath = containerPath;
        this.cacheRangeSize = cacheRangeSize;
    }

    /**
     * Forgets the current folder without deleting it; the next commit picks a new UUID and so a
     * new folder. Call close first if the files should be removed.
     */
    public void clear() {
        commitId = null;
    }

    /**
     * commit scan entries to disk
     *
     * @param entries to commit to disk
     */
    public void commit(List<ScanEntry> entries) {
        // The first commit of a cycle fixes the folder name, and later commits add to that same
        // folder.
        if (commitId == null) {
            commitId = UUID.randomUUID();
            LOGGER.info(stringResource.getString("scanentry.disk.cache.started"));
        }
        // collect entries into buckets by type
        entries.forEach(entry -> entry.accept(bucketCollector));
        // Empties the caller's list, so the caller cannot reuse its contents after this call.
        entries.clear();

        // Only scan items go to disk here; entries of other types remain in the collector until
        // the iterator drains them.
        List<ScanItem> items = bucketCollector.getItems();
        if (!items.isEmpty()) {
            commitBucket(items);
        }
    }

    private boolean dataCached() {
        return commitId != null;
    }

    private void commitBucket(List<ScanItem> items) {
        if (items.isEmpty()) {
            return;
        }
        Path bucketPath = getCachePath(ScanEntryType.ITEM);

        if (!fileService.exists(bucketPath)) {
            try {
                LOGGER.info(stringResource.format("scanentry.disk.cache.creating.disk.structure.0.for.1", bucketPath.toAbsolutePath().toString(), containerPath.getFullPath(File.separator)));
                fileService.createDirectories(bucketPath);
            } catch (IOException ex) {
                throw new ScanEntryDiskCacheException(stringResource.getString("scanentry.disk.cache.could.not.create.directories"), ex);
            }
        }

        items.sort(ScanEntryTreePathComparator.INSTANCE);
        List<ScanItemData> itemDataList = items.stream().map(ScanItemData::new).collect(Collectors.toList());
        // Clears the list returned by the collector once its items have been copied into
        // itemDataList.
        items.clear();

        // cacheMerge handles only the first half of the list when it splits, so this loop repeats
        // until every item has been written.
        while (!itemDataList.isEmpty()) {
            cacheMerge(bucketPath, itemDataList);
        }
    }

    /**
     * Merges a sorted run of items into the bucket. A header is built for the whole run, and
     * on-disk headers that report containing it are hits. With no hits, the run is written as new
     * chunks. With one hit, or fewer than 10 hits with no other header between them, those chunks
     * are loaded, added, re-sorted and written with the run. Otherwise the method recurses on the
     * first half, e.g. 7 items gives the first 3, and the caller's loop handles the rest.
     */
    private void cacheMerge(Path bucketPath, List<ScanItemData> itemDataList) {
        CacheHeader cacheHeader = createCacheEntry(itemDataList);
        List<CacheHeader> cacheEntries = getCacheEntries(bucketPath);
        List<CacheHeader> cacheHits = getCacheHits(cacheHeader, cacheEntries);
        int cacheHitCount = cacheHits.size();
        if (cacheHitCount == 0) {
            commit(bucketPath, itemDataList);
        } else if (cacheHitCount == 1 || (cacheHitCount < 10 && cacheHitsAreContiguous(cacheEntries, cacheHits))) {
            cacheHits.forEach(cacheHit -> itemDataList.addAll(cacheIO.load(cacheHit, bucketPath).getItems()));
            itemDataList.sort(scanItemDataComparator);
            commit(bucketPath, itemDataList);
        } else {
            int size = itemDataList.size();
            // A single item that still overlaps many chunks cannot be split further, so checkState
            // throws IllegalStateException naming that item.
            Preconditions.checkState(size > 1, stringResource.format("scanentry.disk.cache.0.duplicates", itemDataList.get(0).getName()));

            int range = Math.max(1, size / 2);
            LOGGER.info(stringResource.format("scanentry.disk.cache.stats.0.hits.over.1.splitting.2", cacheHitCount, size, range));

            // The subList is a view: commit clears it from the backing list, and in the merge
            // branch addAll and sort act only on that range of the backing list.
            cacheMerge(bucketPath, itemDataList.subList(0, range));
        }
    }

    /**
     * Hits keep the order of cacheEntries because getCacheHits filters that list. The span from
     * the first hit's position to the last counts every header in between, so it equals the hit
     * count only when no other header sits among them. For example, hits at 2, 3 and 4 give a span
     * of 3 and are contiguous; hits at 2 and 5 give a span of 4 against 2 hits.
     */
    private boolean cacheHitsAreContiguous(List<CacheHeader> cacheEntries, List<CacheHeader> cacheHits) {
        int size = cacheEntries.subList(cacheEntries.indexOf(cacheHits.get(0)), cacheEntries.indexOf(cacheHits.get(cacheHits.size() - 1)) + 1).size();

        boolean contiguous = size == cacheHits.size();
        if (contiguous) {
            LOGGER.info(stringResource.format("scanentry.disk.cache.found.contigious.range.of.0.hits", size));
        }
        return contiguous;
    }

    /**
     * Saves at most cacheRangeSize items per pass and clears each saved subList view from
     * itemData. For example, 250 items with a range size of 100 are saved as 100, 100 and 50, and
     * itemData ends up empty.
     */
    private void commit(Path bucketPath, List<ScanItemData> itemData) {

        while (!itemData.isEmpty()) {
            List<ScanItemData> scanItemData = itemData.subList(0, Math.min(cacheRangeSize, itemData.size()));

            cacheIO.save(new CacheData(scanItemData), bucketPath);
            scanItemData.clear();
        }
    }

    /**
     * Create Cache Header for this data
     */
    private CacheHeader createCacheEntry(List<ScanItemData> itemDataList) {
        // The header is derived from a CacheData wrapping the whole pending list. It is used only
        // to look up hits and is not saved here.
        final CacheData cacheData = new CacheData(itemDataList);
        return new CacheHeader(cacheData);
    }

    /**
     * Reads every .header file in the bucket as JSON and returns the headers sorted by
     * cacheEntryComparator; a missing folder yields an empty list. A failure to read one file, or
     * to list the folder, is rethrown as ScanEntryDiskCacheException.
     */
    private List<CacheHeader> getCacheEntries(Path bucketPath) {
        try {
            if (!fileService.exists(bucketPath)) {
                return Collections.emptyList();
            }
            return fileService.list(bucketPath)
                    .stream()
                    .filter(p -> p.getFileName().toString().endsWith(HEADER_SUFFIX))
                    .map(path -> {
                        try {
                            return objectMapper.readValue(path.toFile(), CacheHeader.class);
                        } catch (IOException e) {
                            throw new ScanEntryDiskCacheException(stringResource.format("scanentry.disk.cache.could.not.read.from.cache.0", path.toAbsolutePath()), e);
                        }
                    })
                    .sorted(cacheEntryComparator)
                    .collect(Collectors.toList());

        } catch (IOException e) {
            throw new ScanEntryDiskCacheException(stringResource.format("scanentry.disk.cache.could.not.read.from.disk.0", bucketPath.toAbsolutePath()), e);
        }
    }

    private List<CacheHeader> getCacheHits(CacheHeader currentCacheHeader, List<CacheHeader> cacheEntries) {
        return cacheEntries.stream()
                .filter(entry -> entry.contains(cacheEntryComparator, currentCacheHeader))
                .collect(Collectors.toList());
    }

    /**
     * get cache path for this data
     */
    private Path getCachePath() {
        // Fails with NullPointerException before the first commit, because there is no folder name
        // yet.
        Preconditions.checkNotNull(commitId, stringResource.getString("scanentry.disk.cache.need.commit.before"));

        return cachePath.resolve(CACHE_PATH_PREFIX + commitId.toString());
    }

    /**
     * get cache type folder for this data
     */
    private Path getCachePath(ScanEntryType scanEntryType) {
        return getCachePath().resolve(scanEntryType.name());
    }

    /**
     * iterator which returns the cached entries, grouped by entry type
     */
    @Nonnull
    public Iterator<ScanEntry> iterator() {
        // Valid only after at least one commit since the last clear; otherwise it throws
        // IllegalStateException.
        Preconditions.checkState(dataCached(), stringResource.getString("scanentry.disk.cache.data.should.be.cached.before.retrieving"));

        Path itemPath = getCachePath(ScanEntryType.ITEM);
        // Types are sorted by getValue, so entries come out as NODE_LISTING_START, ERROR, ITEM and
        // so on. Each iterator gets its own copy because prepareNextEntry removes types as it
        // goes.
        final ArrayList<ScanEntryType> scanEntryTypes = new ArrayList<>(Arrays.asList(ScanEntryType.values()));
        scanEntryTypes.sort(Comparator.comparingInt(ScanEntryType::getValue));

        // Per-iterator state shared with prepareNextEntry: headers of item chunks not yet loaded,
        // and converted entries not yet returned.
        List<CacheHeader> cacheEntries = Lists.newArrayList();
        List<ScanEntry> currentEntryBuffer = Lists.newArrayList();
        return new Iterator<ScanEntry>() {
            @Override
            public boolean hasNext() {
                try {
                    // return true if cache entry buffer contains entries, or there are remaining collector entries, or items exist in cache
                    boolean hasNext = !currentEntryBuffer.isEmpty() || bucketCollector.hasEntries() || cacheContainsData();
                    // Finding nothing left deletes the cache folder, so a full pass through the
                    // iterator also cleans up the disk; commitId stays set until clear is called.
                    if (!hasNext) {
                        // close cache
                        close();
                    }
                    return hasNext;
                } catch (IOException e) {
                    throw new ScanEntryDiskCacheException(stringResource.getString("scanentry.disk.cache.could.not.list.entries"), e);
                }
            }

            // return true if file list contains a data entry
            private boolean cacheContainsData() throws IOException {
                // Any .data file in the ITEM folder counts as remaining data.
                return fileService.exists(itemPath) && fileService.list(itemPath)
                        .stream()
                        .anyMatch(path -> path.toString().endsWith(DATA_SUFFIX));
            }

            @Override
            public ScanEntry next() {
                // The buffer is refilled only when it is empty; if nothing can be loaded,
                // NoSuchElementException follows the Iterator contract.
                if (currentEntryBuffer.isEmpty()) {
                    prepareNextEntry(scanEntryTypes, cacheEntries, currentEntryBuffer);
                }
                if (currentEntryBuffer.isEmpty()) {
                    throw new NoSuchElementException();
                }
                return currentEntryBuffer.remove(0);
            }
        };
    }

    /**
     * Fills the buffer with the next group. Pending item headers are consumed one chunk at a time
     * and converted under containerPath. Otherwise types are taken in order. ITEM loads and sorts
     * every header, then recurses to load the first chunk, falling through to later types if there
     * are none. Any other type moves its collector bucket into the buffer. The loop stops once the
     * buffer has entries or no types remain.
     */
    private void prepareNextEntry(ArrayList<ScanEntryType> scanEntryTypes, List<CacheHeader> cacheEntries, List<ScanEntry> currentEntryBuffer) {
        if (!cacheEntries.isEmpty()) {
            currentEntryBuffer.addAll(cacheIO.load(cacheEntries.remove(0), getCachePath(ScanEntryType.ITEM)).convert(containerPath));
        } else {
            while (currentEntryBuffer.isEmpty() && !scanEntryTypes.isEmpty()) {

                ScanEntryType scanEntryType = scanEntryTypes.remove(0);
                if (scanEntryType == ScanEntryType.ITEM) {
                    Path bucketPath = getCachePath(scanEntryType);
                    cacheEntries.addAll(getCacheEntries(bucketPath));
                    cacheEntries.sort(cacheEntryComparator);
                    prepareNextEntry(scanEntryTypes, cacheEntries, currentEntryBuffer);
                } else {
                    currentEntryBuffer.addAll(bucketCollector.getEntries(scanEntryType));
                    // clear bucket
                    bucketCollector.clear(scanEntryType);
                }
            }
        }
    }

    /**
     * Close the cache - clean up resources.
     */
    public void close() {
        // Without a commit there is no folder to delete.
        if (!dataCached()) {
            return;
        }
        // Deletes the whole commit folder, ITEM chunks included. commitId is left set, so a later
        // commit reuses the same folder name unless clear is called.
        fileService.deleteFiles(getCachePath(), stringResource, CancellationToken.DISABLED);
    }
}
