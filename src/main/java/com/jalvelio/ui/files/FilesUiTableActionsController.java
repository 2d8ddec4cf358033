package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiTableActionsController;

/**
 * Encapsulates logic required for the {@link FilesUiTable} instance to perform specific actions.
 */
interface FilesUiTableActionsController extends TreeTableUiTableActionsController<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> {
    /**
     * Actions the files table can request from its controller; each isSupported check guards the
     * matching action.
     */
    boolean isFilterManagementSupported();

    boolean isShowSupported(FilesUiTableEntry entry);
    void show(FilesUiTableEntry entry);

    boolean isEditSupported();
    void edit(FilesUiNode entry);
}
