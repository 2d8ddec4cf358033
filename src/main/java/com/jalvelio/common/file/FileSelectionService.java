package com.jalvelio.common.file;

import com.jalvelio.disk.StorageSystem;

import java.util.Optional;

/**
 * A feature that adds files to backups and size calculations through a
 * {@link FileSelectionEditorService}, taken fresh for each run.
 */
public interface FileSelectionService {

    /**
     * @return The editor for a backup run; empty when the feature adds nothing (e.g. disabled).
     */
    Optional<FileSelectionEditorService> snapForBackup(StorageSystem storageSystem);

    /**
     * @return The editor for a size calculation; empty when the feature adds nothing.
     */
    Optional<FileSelectionEditorService> snapForSize(StorageSystem storageSystem);

}
