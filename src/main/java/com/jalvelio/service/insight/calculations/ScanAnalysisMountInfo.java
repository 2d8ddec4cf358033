package com.jalvelio.service.insight.calculations;

/**
 * Space figures of a scanned network mount, in bytes, as read when the scan of the mount ends.
 */
public class ScanAnalysisMountInfo {

    /**
     * The three figures are stored as given; nothing here checks that used plus free equals total,
     * or that any of them is non-negative, so readers should not rely on either.
     */
    private final long totalSpace;
    private final long freeSpace;
    private final long usedSpace;

    public ScanAnalysisMountInfo(long totalSpace, long freeSpace, long usedSpace) {
        this.totalSpace = totalSpace;
        this.freeSpace = freeSpace;
        this.usedSpace = usedSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    @Override
    public String toString() {
        return "ScanAnalysisMountInfo{" +
                "totalSpace=" + totalSpace +
                ", freeSpace=" + freeSpace +
                ", usedSpace=" + usedSpace +
                '}';
    }
}
