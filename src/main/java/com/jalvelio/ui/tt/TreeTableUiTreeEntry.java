package com.jalvelio.ui.tt;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.TreeUiRule;

import java.awt.Color;
import java.util.List;
import java.util.OptionalInt;

/**
 * An entry shown in the tree: it loads its children on demand and shows them in the table when it
 * is the active entry.
 */
public interface TreeTableUiTreeEntry<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                      TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                      TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>>
        extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>, TreeTableUiEntryWithDetail {

    /**
     * Returns the id the service knows the entry by, empty for entries the service has no id for.
     */
    OptionalInt getId();

    /**
     * The entry's path, kept apart from the Swing path that the tree model builds.
     */
    TreePath getPath();

    /**
     * The model holding the entry's selection state, which toggle actions change.
     */
    TreeTableUiSelectionStateModel getStateModel();

    TreeUiRule getRule();

    UiText getName();

    /**
     * The colour depends on whether the entry is drawn selected.
     */
    Color getForegroundColor(boolean selected);

    /**
     * Returns whether the entry is known to have no tree children (only once they are loaded).
     */
    boolean isLeaf();

    /**
     * Marks the entry as loading its children.
     */
    void loading();

    /**
     * Replaces the children with the given loaded entries.
     */
    void loaded(List<TableEntry> children);

    /**
     * Drops the loaded children, so they are loaded again on the next expand.
     */
    void unload();

    /**
     * Returns the children shown as table rows when this entry is active.
     */
    List<? extends TableEntry> getTableChildren();

    /**
     * Returns the children shown below this entry in the tree.
     */
    List<? extends TreeEntry> getTreeChildren();

    /**
     * Removes the given child, which the service no longer keeps.
     */
    void forget(TableEntry child);

    /**
     * Registers the table that shows this entry's children, or detaches it with {@code null}.
     */
    void tableAttach(TreeTableUiTableCallback<BaseEntry, TreeEntry, TableEntry> callback);
}
