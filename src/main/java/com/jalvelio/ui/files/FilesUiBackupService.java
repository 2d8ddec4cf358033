/*
 * Adds backup-mode operations to the base files service: forgetting nodes, items or batches,
 * resetting and loading the selection model, and reporting network volume support.
 */
package com.jalvelio.ui.files;

import java.util.List;

interface FilesUiBackupService extends FilesUiBaseService {
    void forget(FilesUiNode node);

    void forget(FilesUiItem item);

    /**
     * Reports per-entry outcomes by adding to the caller's succeeded and failed lists.
     */
    void forget(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed);

    void resetStateModel();

    void loadSelectionModel();

    boolean isNetworkVolumeManagementSupported();
}
