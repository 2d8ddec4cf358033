/*
 * Pairs a backup type with the directory to scan for backups of that type. Instances come only
 * from the two factory methods: one for snapshot restore paths, and one for local copies that
 * points at a per-account subdirectory.
 */
package com.jalvelio.service.backup;

import com.jalvelio.StoragePlatformBackupType;

import java.nio.file.Path;
import java.util.UUID;

public class BackupLocationSource
{
    private final StoragePlatformBackupType type;
    private final Path path;

    private BackupLocationSource(final StoragePlatformBackupType type, final Path path)
    {
        this.type = type;
        this.path = path;
    }

    public StoragePlatformBackupType getType()
    {
        return this.type;
    }

    public Path getPath()
    {
        return this.path;
    }

    public static BackupLocationSource snapshots(final Path snapshotRestorePath)
    {
        return new BackupLocationSource(StoragePlatformBackupType.SNAPSHOT, snapshotRestorePath);
    }

    public static BackupLocationSource localCopies(final Path localCopyPath, final UUID accountID)
    {
        // Local copies sit in a folder named after the account, so a base of copies and account ID
        // X resolves to copies/X.
        return new BackupLocationSource(StoragePlatformBackupType.LOCAL, localCopyPath.resolve(accountID.toString()));
    }
}
