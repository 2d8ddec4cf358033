/*
 * Runs a selection action from a mouse gesture on a table. A press with the wanted button over a
 * wanted column captures the selected rows and their entries. The matching release runs the action
 * only if the selection is still the same. Press and release share the rows and list fields, which
 * every new press and every release reset, so the action fires only for a press followed by its
 * release. The event source must implement the nested Table interface.
 */
package com.jalvelio.ui.tt;

import com.google.common.collect.Lists;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

class TreeTableUiSelectionActionMouseAdapter<TE> extends MouseAdapter {
    /**
     * Narrow view of the source table; the casts in both handlers require the event source to
     * implement it.
     */
    interface Table<TE>{
        TableModel<TE> getModel();
        int columnAtPoint(Point point);
        int convertColumnIndexToModel(int viewColumnIndex);
        int convertRowIndexToModel(int viewRowIndex);
        int rowAtPoint(Point point);
        boolean isRowSelected(int rowIndex);
        void setRowSelectionInterval(int startIndex, int endIndex);
        int[] getSelectedRows();
        void grabFocus();
    }
    interface TableModel<TE>{
        TreeTableUiTableColumn getColumn(int columnIndex);
        TE getEntryAt(int rowIndex);
    }
    private final Predicate<MouseEvent> mouseButton;
    private final Predicate<TreeTableUiTableColumn> column;
    private final TreeTableUiSelectionAction<TE> action;
    private final boolean consumeEvent;
    /**
     * Selected view rows captured on press, or null when no gesture is pending.
     */
    private int[] rows;
    private List<TE> list = Collections.emptyList();

    TreeTableUiSelectionActionMouseAdapter(Predicate<MouseEvent> mouseButton,
                                           Predicate<TreeTableUiTableColumn> column,
                                           TreeTableUiSelectionAction<TE> action,
                                           boolean consumeEvent) {
        this.mouseButton = mouseButton;
        this.column = column;
        this.action = action;
        this.consumeEvent = consumeEvent;
    }

    @Override public void mousePressed(MouseEvent e) {
        this.rows = null;
        this.list = Collections.emptyList();
        if(!this.mouseButton.test(e))
            return;
        Table<TE> table = (Table<TE>)e.getSource();
        int columnIndex = table.columnAtPoint(e.getPoint());
        if(columnIndex == -1)
            return;
        TableModel<TE> model = table.getModel();
        if(!this.column.test(model.getColumn(table.convertColumnIndexToModel(columnIndex))))
            return;
        int rowIndex = table.rowAtPoint(e.getPoint());
        if(rowIndex == -1)
            return;
        // Pressing on an unselected row replaces the selection with that row alone, while pressing
        // on a row that is already selected keeps a multi-row selection.
        if(!table.isRowSelected(rowIndex))
            table.setRowSelectionInterval(rowIndex, rowIndex);
        int[] rows = table.getSelectedRows();
        final List<TE> list = Lists.newArrayListWithExpectedSize(rows.length);
        for(int selectedRowIndex : rows) {
            // View rows are mapped to model rows so sorting does not change which entries are
            // collected.
            TE entry = model.getEntryAt(table.convertRowIndexToModel(selectedRowIndex));
            list.add(entry);
        }
        this.rows = rows;
        this.list = list;
        // When consuming, the table takes focus and the press is marked consumed for the listeners
        // that run after this one.
        if(consumeEvent) {
            table.grabFocus();
            e.consume();
        }
    }
    @Override public void mouseReleased(MouseEvent e) {
        // A press that was filtered out leaves the list empty, so its release does nothing; the
        // shared state is cleared afterwards in every case.
        if(this.mouseButton.test(e) && !this.list.isEmpty()) {
            Table<TE> table = (Table<TE>) e.getSource();
            if(Arrays.equals(this.rows, table.getSelectedRows())) //if the rows are same as in the pressed event
                action.perform(e.getX(), e.getY(), this.list); //then perform the action on the list
        }
        this.list = Collections.emptyList();
        this.rows = null;
    }
}
