/*
 * Backup types on the storage platform, each with a fixed flag; ONLINE, ROLLUP, HSM and OFFLINE
 * are the only downloadable ones.
 */
package com.jalvelio;

public enum StoragePlatformBackupType {
    UNCLASSIFIED(false),
    IMPORT_PENDING(false),
    FINALISE_PENDING(false),
    ONLINE(true),
    ROLLUP(true),
    HSM(true),
    OFFLINE(true),
    UNKNOWN(false),
    SNAPSHOT(false),
    LOCAL(false);

    private final boolean downloadable;

    StoragePlatformBackupType(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public boolean isDownloadable() {
        return downloadable;
    }
}
