package com.jalvelio.datapack;

import com.google.common.base.Predicate;

/**
 * DataPack configurations
 *
 */
public interface DataPackSettings {

    /**
     * Gets the selected compression on data blocks
     *
     * @return Compression level ranging from 0-3 but can vary based on the implementation
     * of settings.
     */
    int getCompressionLevel();

    /**
     * Gets whether the data pack implementation should use parallel compression
     *
     * @return if enabled, compression will be parallel(multi-threaded).
     * Disabled, single threaded compression will be used.
     */
    boolean isParallelCompressionEnabled();

    /**
     * Gets the threshold size for files to use parallel compression when parallel compression is enabled.
     *
     * @return Size threshold for files to use parallel compression
     */
    long getParallelCompressionThreshold();

    /**
     * Gets the number of threads to be used by the underlying threadpool.
     *
     * @return number of threads
     */
    int getThreadCount();

    /**
     * Gets the minimum file size a file must exceed to use data pack compression.
     *
     * @return minimum file size.
     */
    int getMinimumFileSizeCompressionThreshold();

    /**
     * Files to be excluded from compression
     *
     * @return a file name filter which files in its criteria to not be compressed
     */
    Predicate<String> getNoCompressionFilter();

}
