/*
 * Declares which table actions a controller supports, the operations that act on a list of table
 * entries, and a refresh of a single tree entry. mayForget lets callers check a list before
 * calling forget.
 */
package com.jalvelio.ui.tt;

import java.util.List;

public interface TreeTableUiTableActionsController<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                                   TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                                   TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>> {

    boolean isFiltersSupported();
    boolean isRefreshSupported();
    boolean isForgetSupported();
    boolean mayForget(List<? extends TableEntry> list);
    void remove(List<? extends TableEntry> list);
    void include(List<? extends TableEntry> list);
    void exclude(List<? extends TableEntry> list);
    void clear(List<? extends TableEntry> list);
    void forget(List<? extends TableEntry> list);
    void refresh(TreeEntry node);
}
