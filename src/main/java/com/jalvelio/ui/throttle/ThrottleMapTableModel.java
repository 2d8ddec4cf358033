/*
 * Table model for the weekly throttle map: seven rows, Monday to Sunday in DayOfWeek order, and 25
 * columns. A JTable reads it through the AbstractTableModel methods, while the page exchanges the
 * whole grid through getEntries and setEntries. Both of those copy the rows, so the model never
 * shares an array with its callers. Cell writes fire an update event only when the value actually
 * changes.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.time.DayOfWeek;

import javax.swing.table.AbstractTableModel;

/**
 * The week as a table: one row per day, Monday first, and 25 columns. Column 0 shows the day;
 * column c (1..24) holds the limit id (speed limit index plus one) for hour c - 1.
 */
class ThrottleMapTableModel extends AbstractTableModel
{
    static final int DAYS = 7;
    static final int HOURS = 24;

    private final StringResource strRes;
    /**
     * Indexed [row][column]. Column 0 of this array is never filled by the constructor; getValueAt
     * answers column 0 from DayOfWeek instead of reading it.
     */
    private Integer[][] entries = new Integer[DAYS][HOURS + 1];

    ThrottleMapTableModel(StringResource strRes)
    {
        this.strRes = strRes;
        // Every hour cell starts at limit id 1, which is speed limit index 0, so a new map applies
        // the first limit all week.
        for (Integer[] row : entries)
        {
            for (int col = 1; col < row.length; col++)
            {
                row[col] = 1;
            }
        }
    }

    @Override
    public int getRowCount()
    {
        return DAYS;
    }

    @Override
    public int getColumnCount()
    {
        return HOURS + 1;
    }

    @Override
    public String getColumnName(int column)
    {
        // Hour headers are zero-based: column 1 is headed "0" and column 24 is headed "23".
        return column == 0 ? strRes.getString("ui.throttlemap.time") : Integer.toString(column - 1);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return column == 0 ? DayOfWeek.class : Integer.class;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        if (column == 0)
        {
            // Row 0 is Monday because DayOfWeek.values() begins with Monday; row 6 is Sunday.
            return DayOfWeek.values()[row];
        }
        return entries[row][column];
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        // The day column is fixed.
        if (column == 0)
        {
            return;
        }
        // Null throws NullPointerException, and a value that is not an Integer throws
        // ClassCastException.
        Integer limitId = (Integer) Preconditions.checkNotNull(value, "value");
        // Writing the value a cell already holds fires no event, so repeated paints over one cell
        // do not trigger a repaint.
        if (!limitId.equals(entries[row][column]))
        {
            entries[row][column] = limitId;
            fireTableCellUpdated(row, column);
        }
    }

    /**
     * A copy of all cells, the day column included as it was set.
     */
    Integer[][] getEntries()
    {
        return copy(entries);
    }

    void setEntries(Integer[][] newEntries)
    {
        // Both dimensions are checked before anything is copied, so a malformed array leaves the
        // current entries unchanged.
        Preconditions.checkArgument(newEntries.length == DAYS, "expected %s rows", DAYS);
        for (Integer[] row : newEntries)
        {
            Preconditions.checkArgument(row.length == HOURS + 1, "expected %s columns", HOURS + 1);
        }
        entries = copy(newEntries);
        fireTableDataChanged();
    }

    private static Integer[][] copy(Integer[][] source)
    {
        // Copies one level deep: each row is cloned, and because Integer is immutable, sharing the
        // elements is enough.
        Integer[][] result = new Integer[source.length][];
        for (int row = 0; row < source.length; row++)
        {
            result[row] = source[row].clone();
        }
        return result;
    }
}
