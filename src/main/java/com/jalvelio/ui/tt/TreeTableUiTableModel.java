/*
 * Swing table model for the rows of the active tree entry. The model keeps a copied array of
 * column descriptions and an immutable snapshot of the entry's table children. Each cell returns
 * the whole row entry, so the column's renderer and comparator decide what is drawn and how rows
 * sort. When an entry is set, the model attaches its one callback to that entry and detaches it
 * from the previous one. Events from the entry then reload the snapshot or repaint rows.
 */
package com.jalvelio.ui.tt;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model showing the table children of one tree entry, one row per child and one cell per
 * column, each cell holding the row entry. It follows the entry's changes through the table
 * callback.
 */
public class TreeTableUiTableModel<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                   TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                   TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>>
        extends AbstractTableModel
        implements TreeTableUiTable.TableModel<TreeEntry>,
        TreeTableUiSelectionActionMouseAdapter.TableModel<TableEntry>,
        TreeTableUiToolTipMouseMotionAdapter.TableModel<TableEntry>,
        TreeTableUiTableNavigationHandler.TableModel<TableEntry>,
        TreeTableUiTableMultiActionAdapter.TableModel<TableEntry>,
        TreeTableUiTableNavigateToParentAction.TableModel<TreeEntry> {

    /**
     * Reported as the class of every column, and used to pick table entries out of child events.
     */
    private final Class<TableEntry> tableEntryClass;
    /**
     * A single callback instance, moved from entry to entry by setEntry.
     */
    private final TreeTableUiTableCallback<BaseEntry, TreeEntry, TableEntry> callback = new TableCallback();
    /**
     * An empty array until setColumns, so the table starts with zero columns.
     */
    private TreeTableUiTableColumn[] columns = new TreeTableUiTableColumn[0];
    private TreeEntry entry;
    private List<TableEntry> rows = Collections.emptyList();

    public TreeTableUiTableModel(Class<TableEntry> tableEntryClass) {
        this.tableEntryClass = tableEntryClass;
    }

    @Override
    public void setColumns(TreeTableUiTableColumn[] columns) {
        // The array is cloned so that later changes to the caller's array cannot alter the
        // columns; the structure event makes the table rebuild its columns.
        this.columns = columns.clone();
        fireTableStructureChanged();
    }

    /**
     * Shows the table children of the given entry, or no rows for {@code null}.
     */
    @Override
    public void setEntry(TreeEntry entry) {
        // Detaching first stops the old entry from sending events that would reload rows of an
        // entry no longer shown.
        if (this.entry != null) {
            this.entry.tableAttach(null);
        }
        this.entry = entry;
        if (entry != null) {
            entry.tableAttach(callback);
        }
        reloadRows();
    }

    @Override
    public TreeEntry getEntry() {
        return entry;
    }

    private void reloadRows() {
        // The snapshot keeps the row count and order fixed between reloads, even if the entry's
        // list changes before it sends onStructureChanged.
        rows = entry == null ? Collections.emptyList() : ImmutableList.copyOf(entry.getTableChildren());
        fireTableDataChanged();
    }

    @Override
    public TreeTableUiTableColumn getColumn(int columnIndex) {
        return columns[columnIndex];
    }

    @Override
    public TableEntry getEntryAt(int rowIndex) {
        return rows.get(rowIndex);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column].getName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return tableEntryClass;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column index is ignored because every cell holds the row entry itself.
        return rows.get(rowIndex);
    }

    private class TableCallback implements TreeTableUiTableCallback<BaseEntry, TreeEntry, TableEntry> {

        @Override
        public void onStructureChanged(TreeEntry parent) {
            // The identity check ignores structure events from any entry other than the shown one.
            if (parent == entry) {
                reloadRows();
            }
        }

        @Override
        public void onStateChanged(TreeEntry node) {
            // A state change of the shown entry may change the rules of all its rows.
            if (node == entry && !rows.isEmpty()) {
                // The empty check avoids an update for the invalid range 0 to -1.
                fireTableRowsUpdated(0, rows.size() - 1);
            }
        }

        @Override
        public void onChildStateChanged(BaseEntry child) {
            // The child may be a tree-only entry; isInstance filters it out, and indexOf returns
            // -1 for entries that are not among the current rows.
            if (tableEntryClass.isInstance(child)) {
                int index = rows.indexOf(tableEntryClass.cast(child));
                if (index >= 0) {
                    fireTableRowsUpdated(index, index);
                }
            }
        }
    }
}
