/*
 * Collects storage mounts, archive mounts and backup mounts, the backup ones marked for stubbing
 * or for rehydration, then builds the list of stub mounts written through an ArchiveOutput. Each
 * add returns a planner, so calls can be chained before build. Factory creates a planner for a
 * list of scanned volumes.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.scan.Volume;

import java.io.IOException;
import java.util.List;

interface ArchivePlanner
{
    ArchivePlanner addStorageMount(StorageInput.Mount mount);

    ArchivePlanner addArchiveMount(ArchiveInput.Mount mount);

    ArchivePlanner addBackupMountForStubbing(BackupInput.Mount mount);

    ArchivePlanner addBackupMountForRehydration(BackupInput.Mount mount);

    /**
     * build may throw IOException.
     */
    public List<StubMount> build(ArchiveOutput output)
        throws IOException;

    interface Factory
    {
        ArchivePlanner create(List<Volume> volumes);
    }

}
