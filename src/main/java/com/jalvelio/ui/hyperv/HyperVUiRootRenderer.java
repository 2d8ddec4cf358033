/*
 * Draws the Hyper-V root as a fixed mode label, with an icon chosen from the root's selection
 * result. It always renders the node as a non-leaf and sets its own foreground colors.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * This class corresponds to the renderer for the root node of the Hyper-V tree.
 *
 */
public class HyperVUiRootRenderer extends DefaultTreeCellRenderer {

    private final UiImages uiImages;
    private final String text;

    HyperVUiRootRenderer(StringResource strRes, UiImages uiImages) {
        this.uiImages = uiImages;
        this.text = strRes.getString("ui.backup.hyperv.mode");
    }

    @Override
    public Component getTreeCellRendererComponent(
        JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Any value other than a HyperVUiRoot throws ClassCastException.
        HyperVUiRoot root = (HyperVUiRoot)value;
        ImageIcon icon = uiImages.getIcon(root.getIcon());
        setOpenIcon(icon);
        setClosedIcon(icon);
        // Passing leaf as false makes the superclass choose between the open and closed icons, and
        // both are set to the same icon above.
        Component component = super.getTreeCellRendererComponent(
            tree, text, selected, expanded, false, row, hasFocus);
        // White text on selection and black otherwise replace the superclass's foreground colors.
        if (selected) {
            component.setForeground(Color.white);
        } else {
            component.setForeground(Color.black);
        }
        return component;
    }
}
