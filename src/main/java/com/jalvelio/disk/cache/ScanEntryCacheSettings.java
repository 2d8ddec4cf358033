package com.jalvelio.disk.cache;

/**
 * Settings read by ScanEntryCacheFactory when it builds a cache.
 */
public interface ScanEntryCacheSettings {

    /**
     * @return whether scan entries may be cached to disk
     */
    boolean getCacheEnabled();

    /**
     * Size of the ranges used by the disk cache.
     */
    int getCacheRangeSize();

    /**
     * Minimum number of scan entries in a list before the list is cached.
     */
    int getCacheThreshold();
}
