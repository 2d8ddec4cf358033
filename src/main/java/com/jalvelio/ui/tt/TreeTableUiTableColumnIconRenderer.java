/*
 * Renders the icon column. The row entry's image is turned into an icon through the shared images
 * service and shown on the default label with empty text. The label is centred both in the
 * constructor and on every paint.
 */
package com.jalvelio.ui.tt;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the selection-state icon of a row entry, centred and without text.
 */
public class TreeTableUiTableColumnIconRenderer<TE extends TreeTableUiTableColumnIconRenderer.TableEntry> extends DefaultTableCellRenderer {

    public interface TableEntry {
        UiImage getImage();
    }

    private final UiImages uiImages;

    public TreeTableUiTableColumnIconRenderer(UiImages uiImages) {
        this.uiImages = uiImages;
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus,
                                                   int row, int column) {
        TE entry = (TE) value;
        // Empty text keeps the label icon-only; the cast holds because the default renderer
        // returns itself, a label.
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, "", selected, hasFocus, row, column);
        // The icon is cleared for a null entry because the same label paints every cell, so an
        // earlier row's icon would otherwise remain.
        label.setIcon(entry == null ? null : uiImages.getIcon(entry.getImage()));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        return label;
    }
}
