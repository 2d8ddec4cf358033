/*
 * Renders the size column. The value function reads an optional byte count from the row entry, and
 * the formatter turns it into text that is drawn right-aligned by the default label renderer. The
 * entry's foreground colour is then applied. A null entry or an absent size leaves the cell empty.
 */
package com.jalvelio.ui.tt;

import com.jalvelio.common.format.ByteSizeFormatter;

import java.awt.Color;
import java.awt.Component;
import java.util.OptionalLong;
import java.util.function.Function;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a byte size of a row entry right-aligned in readable units; an entry without a size
 * (a folder, for example) shows an empty cell.
 */
public class TreeTableUiTableColumnSizeRenderer<TE extends TreeTableUiTableColumnSizeRenderer.TableEntry> extends DefaultTableCellRenderer {

    public interface TableEntry {
        Color getForegroundColor(boolean selected);
    }

    private final Function<TE, OptionalLong> valueFunction;
    /**
     * One formatter, created with the renderer, is reused for every cell it paints.
     */
    private final ByteSizeFormatter formatter = new ByteSizeFormatter(true, 0);

    public TreeTableUiTableColumnSizeRenderer(Function<TE, OptionalLong> valueFunction) {
        this.valueFunction = valueFunction;
        // Right alignment makes the number ends of sizes line up down the column.
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus,
                                                   int row, int column) {
        TE entry = (TE) value;
        String text = "";
        if (entry != null) {
            OptionalLong size = valueFunction.apply(entry);
            // An absent size, for example on a folder row, keeps the empty text rather than
            // showing a zero.
            if (size.isPresent()) {
                text = formatter.format(size.getAsLong());
            }
        }
        Component component = super.getTableCellRendererComponent(table, text, selected, hasFocus, row, column);
        if (entry != null) {
            // Set after the super call, because that call resets the foreground from the selection
            // state.
            component.setForeground(entry.getForegroundColor(selected));
        }
        return component;
    }
}
