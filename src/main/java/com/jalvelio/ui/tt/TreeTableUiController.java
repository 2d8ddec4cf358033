package com.jalvelio.ui.tt;

import com.jalvelio.ui.images.UiImage;

/**
 * Controller interface for the tree-table MVP pattern.
 * <p>
 * Coordinates user actions on the tree pane and detail panel and propagates results back to the view.
 *
 * @param <View>          concrete {@link TreeTableUiMasterDetailView} type
 * @param <ContainerEntry> tree node entry type that implements {@link TreeTableUiContainer}
 * @param <BaseEntry>     abstract entry type
 * @param <TreeEntry>     tree-pane node entry type
 * @param <TableEntry>    detail-panel item entry type
 */
public interface TreeTableUiController<View extends TreeTableUiMasterDetailView<BaseEntry, TreeEntry, TableEntry>, ContainerEntry extends TreeTableUiContainer, BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>, TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>, TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>> extends TreeTableUiTableActionsController<BaseEntry, TreeEntry, TableEntry> {

    /** @return {@code true} if editing entries is supported */
    boolean isEditEntrySupported();

    /**
     * Returns whether an "add" action is available for the given tree entry.
     *
     * @param entry the selected tree entry
     * @return how the action is shown
     */
    UiShowMode canAdd(TreeEntry entry);

    /**
     * Initiates the add-entry flow for the given tree entry.
     *
     * @param entry the selected tree entry context for the new item
     */
    void add(TreeEntry entry);

    /**
     * Returns whether an "edit" action is available for the given tree entry.
     *
     * @param entry the selected tree entry
     * @return how the action is shown
     */
    UiShowMode canEdit(TreeEntry entry);

    /**
     * Initiates the edit flow for the given tree entry.
     *
     * @param entry the tree entry to edit
     */
    void edit(TreeEntry entry);

    /**
     * Returns whether a "remove" action is available for the given tree entry.
     *
     * @param entry the entry to check
     * @return how the action is shown
     */
    UiShowMode canRemove(TreeEntry entry);

    /**
     * Notifies the controller that the user selected a tree entry.
     *
     * @param entry the newly selected entry
     */
    void select(TreeEntry entry);

    /**
     * Attaches this controller to the given view.
     *
     * @param view the view to control
     */
    void setView(View view);

    /**
     * Expands the given tree entry.
     *
     * @param entry the entry to expand
     */
    void expand(TreeEntry entry);

    /**
     * Collapses the given tree entry.
     *
     * @param entry the entry to collapse
     */
    void collapse(TreeEntry entry);

    /**
     * Returns whether the given tree entry can be expanded.
     *
     * @param entry the entry to check
     * @return {@code true} if the entry can be expanded
     */
    boolean canExpand(TreeEntry entry);

    /**
     * Returns the tab icon for the given container entry.
     *
     * @param entry the container to look up
     * @return tab icon
     */
    UiImage getTabIcon(ContainerEntry entry);

    /**
     * Initialises the controller for the given container entry.
     *
     * @param entry the container to initialise
     */
    void init(ContainerEntry entry);

    /**
     * Shows a context menu for the tree node at the given coordinates.
     *
     * @param x     x coordinate
     * @param y     y coordinate
     * @param entry the tree entry under the cursor
     */
    void showTreeContextMenu(int x, int y, TreeEntry entry);

    /**
     * Shows the controls for the given entry in the view.
     *
     * @param entry the entry to show controls for
     */
    void setControls(TreeEntry entry);
}
