/*
 * Turns a mouse click into navigation. The click filter is tested first, then the clicked view
 * cell is located and converted to model indexes. The column filter is checked against the model
 * column's description, and only then is the entry of the clicked row handed to the navigation
 * action.
 */
package com.jalvelio.ui.tt;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Predicate;

/**
 * Runs the navigation action on the row under the mouse when a matching click (for example a
 * double click) lands on a matching column.
 */
class TreeTableUiTableNavigationHandler<TE> extends MouseAdapter {
    interface Table<TE> {
        TableModel<TE> getModel();
        int columnAtPoint(Point point);
        int convertColumnIndexToModel(int viewColumnIndex);
        int convertRowIndexToModel(int viewRowIndex);
        int rowAtPoint(Point point);
    }

    interface TableModel<TE> {
        TreeTableUiTableColumn getColumn(int columnIndex);
        TE getEntryAt(int rowIndex);
    }

    /**
     * Decides which clicks count, for example a click count of two.
     */
    private final Predicate<MouseEvent> mouseEvent;
    /**
     * Decides which columns respond, tested against the column description.
     */
    private final Predicate<TreeTableUiTableColumn> column;
    private final TreeTableUiTableNavigationAction<TE> action;

    TreeTableUiTableNavigationHandler(Predicate<MouseEvent> mouseEvent,
                                      Predicate<TreeTableUiTableColumn> column,
                                      TreeTableUiTableNavigationAction<TE> action) {
        this.mouseEvent = mouseEvent;
        this.column = column;
        this.action = action;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mouseClicked(MouseEvent e) {
        // The click filter runs before any lookup on the table.
        if (!mouseEvent.test(e)) {
            return;
        }
        Table<TE> table = (Table<TE>) e.getSource();
        int columnIndex = table.columnAtPoint(e.getPoint());
        int rowIndex = table.rowAtPoint(e.getPoint());
        // Either index is -1 when the point misses a cell, for example a click in the empty area
        // below the last row.
        if (columnIndex == -1 || rowIndex == -1) {
            return;
        }
        TableModel<TE> model = table.getModel();
        // The view index is converted because the user can drag columns into another order.
        if (!column.test(model.getColumn(table.convertColumnIndexToModel(columnIndex)))) {
            return;
        }
        // Rows are converted because sorting changes their view order.
        action.navigateTo(model.getEntryAt(table.convertRowIndexToModel(rowIndex)));
    }
}
