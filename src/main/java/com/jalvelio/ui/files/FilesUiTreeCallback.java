package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiTableEntryCallback;
import com.jalvelio.ui.tt.TreeTableUiTreeCallback;
import com.jalvelio.ui.tt.TreeTableUiTreeEntryCallback;

/**
 * Tagging interface.
 */
interface FilesUiTreeCallback extends TreeTableUiTreeCallback<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry>,
                                      TreeTableUiTreeEntryCallback<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry>,
                                      TreeTableUiTableEntryCallback<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> {
}
