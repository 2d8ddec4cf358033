package com.jalvelio.vss.win32;

/**
 * Container class for writer component and file counts.
 */
class VssWriterFileCounts {
    /**
     * Plain immutable holder: the counts are stored as given, with no range check, so a negative
     * or zero count passes through unchanged.
     */
    private final int includeFileCount;
    private final int excludeFileCount;
    private final int componentCount;

    /**
     * Constructs a new {@link VssWriterFileCounts} object.
     * @param includeFileCount the total number of files to include during backup/restore
     * @param excludeFileCount the total number of files to exclude from backups
     * @param componentCount the total number of components used during backup/restore
     */
    public VssWriterFileCounts(int includeFileCount, int excludeFileCount, int componentCount) {
        // Include and exclude counts are independent values; nothing here requires them to add up
        // to any total or to the component count.
        this.includeFileCount = includeFileCount;
        this.excludeFileCount = excludeFileCount;
        this.componentCount = componentCount;
    }

    /**
     * Gets the total number of files to include during backup/restore from the writer.
     * @return the number of files that will be included
     */
    public int getIncludeFileCount() {
        return includeFileCount;
    }

    /**
     * Gets the total number of files to excluded during backup/restore from the writer.
     * @return the number of files that will be excluded
     */
    public int getExcludeFileCount() {
        return excludeFileCount;
    }

    /**
     * Get the total number of components involved with backup/restore from the writer.
     * @return the number of components
     */
    public int getComponentCount() {
        return componentCount;
    }
}
