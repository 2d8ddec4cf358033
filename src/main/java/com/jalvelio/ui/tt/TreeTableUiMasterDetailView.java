package com.jalvelio.ui.tt;

import com.jalvelio.ui.filters.EditFiltersRequestEvent;

import java.util.List;

/**
 * A GUI supporting a tree and a table that the currently selected tree entry is going to
 * be displayed in.
 *
 * @param <BaseEntry> abstract entry type
 */
public interface TreeTableUiMasterDetailView<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>, TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>, TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>> extends TreeTableUiView {

    /**
     * Displays the given tree entry in the detail panel.
     *
     * @param entry the tree entry to display
     */
    void setDetail(TreeEntry entry);

    /**
     * Navigates to the specified tree entry.
     *
     * @param entry target tree node to navigate to
     */
    void navigateTo(TreeEntry entry);

    /**
     * Returns the currently active tree entry.
     *
     * @return active tree entry
     */
    TreeEntry getActiveTreeEntry();

    /**
     * Reloads the view.
     */
    void reload();

    /**
     * Returns whether the given entry is currently expanded in the tree.
     *
     * @param unit the entry to check
     * @return {@code true} if the entry is expanded
     */
    boolean isEntryExpanded(TreeEntry unit);

    /**
     * Creates a filter-editor request event.
     *
     * @return a new request event
     */
    EditFiltersRequestEvent createEditFiltersRequestEvent();

    /**
     * Shows a context menu for the items selected in the detail panel.
     *
     * @param x     x coordinate
     * @param y     y coordinate
     * @param items selected items in the detail panel
     */
    void showTableContextMenu(int x, int y, List<? extends TableEntry> items);

    /**
     * Shows a context menu for the tree node under the cursor.
     *
     * @param x        x coordinate
     * @param y        y coordinate
     * @param treeNode tree node under the cursor
     */
    void showTreeContextMenu(int x, int y, TreeEntry treeNode);

    /**
     * Presents a confirmation dialog and returns whether the user confirmed the action.
     *
     * @param confirmation holds the dialog title and message
     * @return {@code true} if the user confirmed
     */
    boolean confirmAction(TreeTableUiConfirmation confirmation);

    /**
     * Shows the empty panel.
     */
    void showEmptyPanel();

    /**
     * Shows the edit panel for the given entry.
     *
     * @param newEntry the entry whose edit panel should be shown
     */
    void showEditPanel(TreeEntry newEntry);
}
