/*
 * A tree-table view that can also open a context menu at x,y for a list of table entries.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiView;

import java.util.List;

interface SizeUiTableView extends TreeTableUiView {
    void showTableContextMenu(int x, int y, List<FilesUiTableEntry> entries);
}
