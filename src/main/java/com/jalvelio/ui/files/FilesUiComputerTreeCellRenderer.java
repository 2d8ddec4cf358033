/*
 * Swing tree cell renderer for the computer root, drawing a fixed localized label beside the icon
 * that the node's tree icon maps to.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class FilesUiComputerTreeCellRenderer extends DefaultTreeCellRenderer {
    private final StringResource strRes;
    private final UiImages uiImages;

    FilesUiComputerTreeCellRenderer(StringResource strRes, UiImages uiImages) {
        this.strRes = strRes;
        this.uiImages = uiImages;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        // Casts without a check, so any value other than a FilesUiComputer throws
        // ClassCastException; this renderer must only receive computer nodes.
        var computerNode = (FilesUiComputer) value;
        var icon = getComputerIcon(computerNode);
        this.setOpenIcon(icon);
        this.setClosedIcon(icon);
        var text = strRes.getString("ui.files.computer.name");
        // The label text is passed instead of the node, and leaf is forced to false, so the
        // default renderer uses the open or closed icon set just above rather than a leaf icon.
        var component = super.getTreeCellRendererComponent(tree, text, sel, expanded, false, row, hasFocus);
        // Colors are set after the default renderer has run, so white when selected and black
        // otherwise override whatever it chose.
        if (sel)
            component.setForeground(Color.white);
        else
            component.setForeground(Color.black);
        return component;
    }

    private Icon getComputerIcon(FilesUiComputer computerNode) {
        return uiImages.getIcon(computerNode.getTreeIcon());
    }
}
