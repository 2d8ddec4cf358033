/*
 * Renders the name column. The entry's name text is resolved through the string resource, drawn by
 * the default label renderer and then given the entry's own foreground colour for the current
 * selection state.
 */
package com.jalvelio.ui.tt;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiText;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the name of a row entry in the entry's foreground colour.
 */
public class TreeTableUiTableColumnNameRenderer<TE extends TreeTableUiTableColumnNameRenderer.TableEntry> extends DefaultTableCellRenderer {

    public interface TableEntry {
        UiText getName();

        Color getForegroundColor(boolean selected);
    }

    private final StringResource strRes;

    public TreeTableUiTableColumnNameRenderer(StringResource strRes) {
        this.strRes = strRes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus,
                                                   int row, int column) {
        TE entry = (TE) value;
        // A null entry shows an empty cell; otherwise the name is resolved on each paint, so a
        // changed resource shows on the next repaint.
        String text = entry == null ? "" : entry.getName().toText(strRes);
        Component component = super.getTableCellRendererComponent(table, text, selected, hasFocus, row, column);
        if (entry != null) {
            // Applied after the super call, which sets its own foreground from the selection
            // state.
            component.setForeground(entry.getForegroundColor(selected));
        }
        return component;
    }
}
