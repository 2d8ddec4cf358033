/*
 * Fills each hour cell of the throttle table with the colour of the limit stored in it. Column 0
 * blends into the surroundings, and the selected cell gets a thick black border.
 */
package com.jalvelio.ui.throttle;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class ThrottleMapCellRenderer extends JPanel implements TableCellRenderer
{
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Cells store 1-based limit ids, so subtracting one gives the palette index: id 3 maps to
        // index 2, which is blue. Values of 0 or below clamp to the first colour, and ids above
        // LIMIT_COLORS.length would index past the palette.
        int val = (Integer) value;
        val = Math.max(0, val - 1);

        if (column == 0)
        {
            // Column 0 takes the parent component's background so it does not look like a slot.
            setBackground(getParent().getBackground());
        }
        else
        {
            setBackground(ThrottleMapPanel.LIMIT_COLORS[val]);
            setBorder(isSelected ? BorderFactory.createLineBorder(Color.BLACK, 2) : null);
        }

        setEnabled(table.isEnabled());
        setToolTipText(table.getToolTipText());

        return this;
    }
}
