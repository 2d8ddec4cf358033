package com.jalvelio.ui.tt;

import com.jalvelio.ui.UiText;

import java.util.List;

/**
 * What the tree-table's table asks of its controller on mouse and keyboard input.
 */
public interface TreeTableUiTableController<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                            TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                            TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>>
        extends TreeTableUiTableActionsController<BaseEntry, TreeEntry, TableEntry> {

    /**
     * Makes the given tree entry the active one.
     */
    void navigateTo(TreeEntry entry);

    /**
     * Opens the given row entry (a row that is also a tree entry becomes the active one).
     */
    void navigateTo(TableEntry entry);

    /**
     * Changes the selection state of the given rows as the toggle mode says.
     */
    void toggle(List<TableEntry> entries, TreeTableUiToggleMode mode);

    /**
     * Shows the context menu for the given rows at the given table coordinates.
     */
    void showTableContextMenu(int x, int y, List<TableEntry> entries);

    /**
     * Returns the tool tip of the given row.
     */
    UiText getToolTipText(TableEntry entry);
}
