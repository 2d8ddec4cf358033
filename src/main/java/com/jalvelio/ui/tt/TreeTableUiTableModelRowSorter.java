package com.jalvelio.ui.tt;

import java.util.Comparator;

import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

/**
 * Sorts the rows with the comparator that the clicked column gives for its current sort order.
 * Every cell value is the row entry itself, so the comparators compare entries.
 */
class TreeTableUiTableModelRowSorter<M extends TreeTableUiTableModelRowSorter.TableModel> extends TableRowSorter<M> {

    interface TableModel extends javax.swing.table.TableModel {
        TreeTableUiTableColumn getColumn(int columnIndex);
    }

    TreeTableUiTableModelRowSorter(M model) {
        super(model);
    }

    @Override
    public Comparator<?> getComparator(int column) {
        // Columns that are not among the sort keys get the comparator for UNSORTED.
        SortOrder sortOrder = SortOrder.UNSORTED;
        for (SortKey key : getSortKeys()) {
            if (key.getColumn() == column) {
                sortOrder = key.getSortOrder();
                break;
            }
        }
        // The column chooses its comparator by sort order, so it can compare entries differently
        // ascending and descending.
        return getModel().getColumn(column).getComparator(sortOrder);
    }

    @Override
    protected boolean useToString(int column) {
        // With false the sorter hands the raw cell values, the entries, to the comparator instead
        // of their strings.
        return false;
    }
}
