/*
 * Switches the table's tool tip as the mouse moves. On entering the rows, the adapter saves the
 * table's own tool tip. Over a row, the tool tip is set to that row entry's text. On leaving the
 * rows, the saved tip is put back. Only one table's state is kept, so an instance belongs to a
 * single table.
 */
package com.jalvelio.ui.tt;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiText;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.function.Function;

/**
 * Shows the tool tip of the row under the mouse; off the rows the table's own tool tip comes back.
 */
class TreeTableUiToolTipMouseMotionAdapter<TE> extends MouseMotionAdapter {
    interface Table<TE> {
        TableModel<TE> getModel();
        int rowAtPoint(Point point);
        int convertRowIndexToModel(int viewRowIndex);
        String getToolTipText();
        void setToolTipText(String text);
    }

    interface TableModel<TE> {
        TE getEntryAt(int rowIndex);
    }

    private final StringResource strRes;
    private final Function<TE, UiText> toolTip;
    /**
     * The table's own tool tip, remembered while the mouse is off the rows.
     */
    private String tableToolTip;
    /**
     * True while the last move was over a row; it keeps the saved tip from being overwritten by
     * row tips.
     */
    private boolean overRow;

    TreeTableUiToolTipMouseMotionAdapter(StringResource strRes, Function<TE, UiText> toolTip) {
        this.strRes = strRes;
        this.toolTip = toolTip;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mouseMoved(MouseEvent e) {
        Table<TE> table = (Table<TE>) e.getSource();
        int row = table.rowAtPoint(e.getPoint());
        if (row == -1) {
            if (overRow) {
                // Restored only on the move that leaves the rows, not on every move in empty
                // space.
                table.setToolTipText(tableToolTip);
                overRow = false;
            }
            return;
        }
        if (!overRow) {
            // Saved only on entering the rows, since later calls would return a row tip set here.
            tableToolTip = table.getToolTipText();
            overRow = true;
        }
        TE entry = table.getModel().getEntryAt(table.convertRowIndexToModel(row));
        String text = toolTip.apply(entry).toText(strRes);
        // A row with null or empty text keeps the table's own tip instead of showing nothing.
        table.setToolTipText(text == null || text.isEmpty() ? tableToolTip : text);
    }
}
