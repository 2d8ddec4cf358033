/*
 * Swing cell renderer for instance nodes. It uses the instance icon for both open and closed
 * states and shows a localized default-instance label when the name is null or empty. It appends a
 * localized error note and greys out entries with an error.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;
import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class SqlUiInstanceRenderer extends DefaultTreeCellRenderer {

    private final StringResource strRes;
    private final UiImages uiImages;

    SqlUiInstanceRenderer(StringResource strRes, UiImages uiImages) {
        this.strRes = strRes;
        this.uiImages = uiImages;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Only SqlUiInstance values are expected here; any other value throws ClassCastException.
        SqlUiInstance instance = (SqlUiInstance) value;

        ImageIcon icon = getInstanceIcon(instance);
        setOpenIcon(icon);
        setClosedIcon(icon);

        String text;
        if (Strings.isNullOrEmpty(instance.getName())) {
            text = strRes.getString("ui.sql.default.instance");
        } else {
            text = instance.getName();
        }

        if (instance.getError().isPresent()) {
            String errorMsg = switch (instance.getError().get()) {
                case OFFLINE -> strRes.getString("ui.sql.instance.offline");
                // UNKNOWN and any value other than OFFLINE share the unknown-error text.
                default -> strRes.getString("ui.sql.instance.error.unknown");
            };
            text += " (" + errorMsg + ")";
        }

        // leaf is forced to false, so the open or closed icon set above is used even for an
        // instance with no databases.
        Component component = super.getTreeCellRendererComponent(tree, text, sel, expanded, false, row, hasFocus);
        // Same colour rule as database rows: light colours when selected and dark ones otherwise,
        // with grey marking an error.
        if (sel) {
            component.setForeground(instance.getError().isPresent() ? Color.lightGray : Color.white);
        } else {
            component.setForeground(instance.getError().isPresent() ? Color.gray : Color.black);
        }
        return component;
    }

    private ImageIcon getInstanceIcon(SqlUiInstance instance) {
        return uiImages.getIcon(instance.getIcon());
    }
}
