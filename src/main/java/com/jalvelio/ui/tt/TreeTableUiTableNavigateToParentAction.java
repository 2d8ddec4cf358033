/*
 * Moves the active entry one level up. It takes the entry currently shown in the source table's
 * model, reads its parent and asks the controller to navigate there.
 */
package com.jalvelio.ui.tt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Keyboard action making the parent of the entry shown in the table the active entry; does nothing
 * at the root.
 */
class TreeTableUiTableNavigateToParentAction<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                             TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                             TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>>
        implements ActionListener {
    interface Table<TE> {
        TableModel<TE> getModel();
    }

    interface TableModel<TE> {
        TE getEntry();
    }

    private final TreeTableUiTableController<BaseEntry, TreeEntry, TableEntry> controller;

    TreeTableUiTableNavigateToParentAction(TreeTableUiTableController<BaseEntry, TreeEntry, TableEntry> controller) {
        this.controller = controller;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e) {
        // The source must implement Table, or the cast throws.
        Table<TreeEntry> table = (Table<TreeEntry>) e.getSource();
        TreeEntry entry = table.getModel().getEntry();
        // There is no shown entry before one is set, or after it is cleared with null.
        if (entry == null) {
            return;
        }
        TreeEntry parent = entry.getParent();
        // The root has a null parent, so the key does nothing there.
        if (parent != null) {
            controller.navigateTo(parent);
        }
    }
}
