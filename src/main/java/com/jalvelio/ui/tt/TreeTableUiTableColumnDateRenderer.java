/*
 * Renders a date column cell. The cell value is the row entry, and the value function pulls an
 * optional epoch-millisecond timestamp from it. The formatted text goes to the default label
 * renderer, and then the entry's own foreground colour replaces the one that renderer chose. A
 * null entry or an absent date gives an empty string, so the cell still paints its background and
 * selection but shows no text.
 */
package com.jalvelio.ui.tt;

import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;
import java.util.OptionalLong;
import java.util.function.Function;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a date (epoch milliseconds) of a row entry in the local date and time format; an entry
 * without the date shows an empty cell.
 */
public class TreeTableUiTableColumnDateRenderer<TE extends TreeTableUiTableColumnDateRenderer.TableEntry> extends DefaultTableCellRenderer {

    public interface TableEntry {
        Color getForegroundColor(boolean selected);
    }

    private final Function<TE, OptionalLong> valueFunction;
    /**
     * Medium date with short time in the default locale, built once and reused for every cell this
     * renderer paints.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    public TreeTableUiTableColumnDateRenderer(Function<TE, OptionalLong> valueFunction) {
        this.valueFunction = valueFunction;
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus,
                                                   int row, int column) {
        TE entry = (TE) value;
        String text = "";
        if (entry != null) {
            OptionalLong date = valueFunction.apply(entry);
            if (date.isPresent()) {
                text = dateFormat.format(new Date(date.getAsLong()));
            }
        }
        Component component = super.getTableCellRendererComponent(table, text, selected, hasFocus, row, column);
        // The colour is set after the super call because the default renderer sets the foreground
        // from the selection state and would overwrite an earlier value.
        if (entry != null) {
            component.setForeground(entry.getForegroundColor(selected));
        }
        return component;
    }
}
