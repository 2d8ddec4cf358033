package com.jalvelio.ui.tt;

import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.components.PopupMenuView;

import java.util.List;

import javax.swing.tree.TreeCellRenderer;

/**
 * Customisation hooks for {@link TreeTableUiController} implementations.
 * <p>
 * Provide a custom model, context menus, cell renderer, and the label of the add button.
 *
 * @param <ContainerEntry> tree node entry type that implements {@link TreeTableUiContainer}
 * @param <TreeEntry>      tree-pane node entry type
 * @param <TableEntry>     detail-panel item entry type
 */
public interface TreeTableUiCustomView<ContainerEntry extends TreeTableUiContainer, TreeEntry, TableEntry> {

    /**
     * Creates the custom tree model for the given root container.
     *
     * @param root the root container entry
     * @return a new tree model
     */
    TreeTableUiTreeModel createModel(ContainerEntry root);

    /**
     * Populates a tree-pane context menu for the given entry.
     *
     * @param entry   the tree entry under the cursor
     * @param menu    the context menu to populate
     * @param actions busy property for the menu actions
     */
    void createTreeContextMenu(TreeEntry entry, PopupMenuView menu, UiBusyProperty actions);

    /**
     * Creates the table context menu for the given items.
     *
     * @param items   the items selected in the detail panel
     * @param menu    the context menu to populate
     * @param actions busy property for the menu actions
     */
    void createTableContextMenu(List<? extends TableEntry> items, PopupMenuView menu, UiBusyProperty actions);

    /**
     * Returns the cell renderer used to display nodes in the tree.
     *
     * @return a {@link TreeCellRenderer}
     */
    TreeCellRenderer createCellRenderer();

    /**
     * Returns the label for the add-entry button.
     *
     * @return the button label
     */
    UiText getAddButtonText();
}
