package com.jalvelio.disk;

/**
 * Combines the index and cache input of a backup mount.
 *
 */
public interface BackupMountMetaInput extends BackupMountIndexInput, BackupMountCacheInput {
}
