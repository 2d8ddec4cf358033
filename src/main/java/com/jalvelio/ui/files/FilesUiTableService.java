/*
 * Batch operations on table entries. The caller passes empty accepted and rejected lists for the
 * implementation to sort the given entries into. It also offers a check and an action for showing
 * a single entry.
 */
package com.jalvelio.ui.files;

import java.util.List;

interface FilesUiTableService {
    void include(List<? extends FilesUiTableEntry> paths, List<FilesUiTableEntry> accepted, List<FilesUiTableEntry> rejected);

    void exclude(List<? extends FilesUiTableEntry> paths, List<FilesUiTableEntry> accepted, List<FilesUiTableEntry> rejected);

    void remove(List<? extends FilesUiTableEntry> paths, List<FilesUiTableEntry> accepted, List<FilesUiTableEntry> rejected);

    void clear(List<? extends FilesUiTableEntry> paths, List<FilesUiTableEntry> accepted, List<FilesUiTableEntry> rejected);

    boolean isShowSupported(FilesUiTableEntry path);

    void show(FilesUiTableEntry path);
}
