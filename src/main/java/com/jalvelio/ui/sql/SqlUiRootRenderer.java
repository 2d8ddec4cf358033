/*
 * Draws the root node of the SQL selection tree with a fixed localized label and an icon chosen
 * from the root's current rule result. The same icon is set for both open and closed states, and
 * the text is forced to white when selected and black otherwise.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/** Renderer for the SQL server root node in the selection tree. */
public class SqlUiRootRenderer extends DefaultTreeCellRenderer {

    private final UiImages uiImages;
    private final String text;

    SqlUiRootRenderer(StringResource strRes, UiImages uiImages) {
        this.uiImages = uiImages;
        text = strRes.getString("ui.backup.sql.mode");
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The cast assumes this renderer is only used for root values; any other value type throws
        // ClassCastException.
        SqlUiRoot node = (SqlUiRoot) value;
        ImageIcon icon = uiImages.getIcon(node.getIcon());
        setOpenIcon(icon);
        setClosedIcon(icon);
        // The resource string is passed instead of the node so it becomes the label, and leaf is
        // forced to false so the open/closed icons set above are used rather than the leaf icon.
        Component c = super.getTreeCellRendererComponent(tree,text,selected,expanded,false,row,hasFocus);
        if(selected) {
            c.setForeground(Color.white);
        } else {
            c.setForeground(Color.black);
        }
        return c;
    }

}
