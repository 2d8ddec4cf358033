package com.jalvelio.ui.throttle;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * The table of the throttle map: a fixed, wider day column followed by 24 equal hour columns that
 * share the remaining width. Columns cannot be moved or resized by the user.
 */
class TimeTable extends JTable
{
    static final int DAY_COLUMN_WIDTH = 80;
    private static final int MIN_HOUR_WIDTH = 8;
    private static final int PREFERRED_HOUR_WIDTH = 20;

    TimeTable(TableModel model)
    {
        // super(model) already calls createDefaultColumnsFromModel below. That works because it
        // uses only static constants.
        super(model);
        getTableHeader().setReorderingAllowed(false);
        getTableHeader().setResizingAllowed(false);
        // The day column has a fixed maximum width, so width changes are taken up by the hour
        // columns.
        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setFillsViewportHeight(false);
    }

    /**
     * Runs on every model change (setModel included), so the widths survive a new model.
     */
    @Override
    public void createDefaultColumnsFromModel()
    {
        super.createDefaultColumnsFromModel();
        for (int i = 0; i < getColumnModel().getColumnCount(); i++)
        {
            TableColumn column = getColumnModel().getColumn(i);
            // Matches on the model index, so the day column is found wherever it is placed in the
            // view.
            if (column.getModelIndex() == 0)
            {
                column.setMinWidth(DAY_COLUMN_WIDTH);
                column.setMaxWidth(DAY_COLUMN_WIDTH);
                column.setPreferredWidth(DAY_COLUMN_WIDTH);
            }
            else
            {
                column.setMinWidth(MIN_HOUR_WIDTH);
                // No maximum is set, so hour columns can grow to fill the width.
                column.setPreferredWidth(PREFERRED_HOUR_WIDTH);
            }
        }
    }
}
