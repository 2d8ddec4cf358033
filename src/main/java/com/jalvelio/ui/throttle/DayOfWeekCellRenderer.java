/*
 * Draws the day-name column of the throttle table as a right-aligned, bordered label whose text
 * comes from the string resources. The renderer also pushes any selection that lands on that
 * column one cell to the right.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.schedule.UiDayOfWeek;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.time.DayOfWeek;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

class DayOfWeekCellRenderer extends JLabel implements TableCellRenderer
{
    private final StringResource strRes;

    DayOfWeekCellRenderer(StringResource strRes)
    {
        this.strRes = strRes;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The value must be a DayOfWeek; the column class decides that this renderer is used, and
        // any other type fails the cast.
        String text = UiDayOfWeek.getDayOfWeekText((DayOfWeek) value).toText(strRes);

        var fg = SystemColor.textText;
        setForeground(fg);
        setBackground(table.getBackground());
        // The trailing space keeps the text from touching the right-hand line border.
        setText(text + " ");
        setBackground(Color.WHITE);
        setOpaque(true);
        setHorizontalAlignment(SwingConstants.RIGHT);

        setBorder(BorderFactory.createLineBorder(fg, 1));

        setEnabled(table.isEnabled());
        setToolTipText(table.getToolTipText());

        // The day column is not a time slot, so a selection there is moved to the first hour cell
        // of the same row. For example, selecting (3, 0) becomes (3, 1).
        if (isSelected && column == 0)
        {
            table.changeSelection(row, column + 1, false, false);
        }

        return this;
    }
}
