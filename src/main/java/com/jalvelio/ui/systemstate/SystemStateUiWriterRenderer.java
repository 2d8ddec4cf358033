/*
 * Renders each tree node, which must be a SystemStateUiWriter, as a leaf showing the writer's icon
 * and caption. When the writer reports an error, a localized error text chosen by error kind is
 * appended in parentheses and the text is dimmed. The icon is looked up in UiImages by the
 * writer's icon key, and the default Swing renderer then produces the component that gets the
 * final colors.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class SystemStateUiWriterRenderer extends DefaultTreeCellRenderer {
    private final StringResource strRes;
    private final UiImages uiImages;

    SystemStateUiWriterRenderer(StringResource strRes, UiImages uiImages) {
        this.strRes = strRes;
        this.uiImages = uiImages;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        // The cast throws ClassCastException if the tree model holds any other node type.
        SystemStateUiWriter writer = (SystemStateUiWriter) value;
        // Set before the super call, which picks the icon during its run; passing true as the leaf
        // flag below makes it use this leaf icon even for nodes with children.
        setLeafIcon(getWriterIcon(writer));
        String text;
        if (!writer.getError().isPresent()) {
            text = writer.getCaption();
        } else {
            String errorMsg = getErrorMessage(writer);
            text = writer.getCaption() + " (" + errorMsg + ")";
        }
        Component component = super.getTreeCellRendererComponent(tree, text, selected, expanded, true, row, hasFocus);
        // Set after the super call because the default renderer assigns its own foreground;
        // errored writers get light gray when selected and gray otherwise, instead of white or
        // black.
        if (selected) {
            component.setForeground(writer.getError().isPresent() ? Color.lightGray : Color.white);
        } else {
            component.setForeground(writer.getError().isPresent() ? Color.gray : Color.black);
        }

        return component;
    }

    private ImageIcon getWriterIcon(SystemStateUiWriter writer) {
        return uiImages.getIcon(writer.getIcon());
    }

    private String getErrorMessage(SystemStateUiWriter writer) {
        String errorMsg;
        // Called only when an error is present; any kind other than OFFLINE or BACKUP_FAILED falls
        // back to the unknown-error text.
        switch (writer.getError().get()) {
        case OFFLINE:
            errorMsg = strRes.getString("ui.systemstate.writer.offline");
            break;
        case BACKUP_FAILED:
            errorMsg = strRes.getString("ui.systemstate.writer.backup.failed");
            break;
        default:
            errorMsg = strRes.getString("ui.systemstate.writer.error.unknown");
        }
        return errorMsg;
    }
}
