/*
 * Tree entry of the files view; it narrows the state model to FilesUiSelectionStateModel and adds
 * visitor dispatch.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiTreeEntry;

interface FilesUiTreeEntry extends FilesUiEntry,
        TreeTableUiTreeEntry<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> {

    @Override
    FilesUiSelectionStateModel getStateModel();

    void accept(FilesUiTreeEntryVisitor visitor);
}
