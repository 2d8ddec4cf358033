/*
 * Runs an action on the entries of the selected rows. It reads the selected view rows from the
 * event's source table, converts each one to a model index, fetches its entry and passes the whole
 * list to the consumer in selection order.
 */
package com.jalvelio.ui.tt;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keyboard action running on the entries of all selected rows; does nothing when no row is
 * selected.
 */
class TreeTableUiTableMultiActionAdapter<TE> implements ActionListener {
    interface Table<TE> {
        TableModel<TE> getModel();
        int[] getSelectedRows();
        int convertRowIndexToModel(int viewRowIndex);
    }

    interface TableModel<TE> {
        TE getEntryAt(int rowIndex);
    }

    private final Consumer<List<TE>> action;

    TreeTableUiTableMultiActionAdapter(Consumer<List<TE>> action) {
        this.action = action;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e) {
        // The source must implement Table, or the cast throws; the adapter only works when
        // registered on such a table.
        Table<TE> table = (Table<TE>) e.getSource();
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            return;
        }
        TableModel<TE> model = table.getModel();
        List<TE> list = Lists.newArrayListWithExpectedSize(rows.length);
        for (int row : rows) {
            // View rows are converted because sorting reorders them; with a reversed sort of five
            // rows, view row 0 is model row 4.
            list.add(model.getEntryAt(table.convertRowIndexToModel(row)));
        }
        action.accept(list);
    }
}
