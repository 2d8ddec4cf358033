/*
 * Draws a host entry in a Swing JTree: the leaf icon comes from the host's rule-based image, and
 * the label is the localized component name plus an error suffix. The text colour is dimmed when
 * the host has an error.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import lombok.val;

class HyperVUiHostRenderer extends DefaultTreeCellRenderer {

    private final StringResource strRes;
    private final UiImages uiImages;

    HyperVUiHostRenderer(StringResource strRes,
                         UiImages uiImages) {
        this.strRes = strRes;
        this.uiImages = uiImages;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value,
                                                  boolean selected,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row,
                                                  boolean hasFocus) {
        // Assumes the tree passes only HyperVUiHost values; any other value throws
        // ClassCastException.
        val host = (HyperVUiHost) value;

        // The leaf icon must be set before super is called, because super chooses the icon while
        // it configures the label.
        setLeafIcon(getHostIcon(host));

        String name = strRes.getString("ui.hyperv.host.component.name");
        String text;

        if (host.getError().isPresent()) {
            String errorMsg = getErrorMessage(host);
            // For an offline host the label reads as the component name followed by the offline
            // message in parentheses.
            text = name + " (" + errorMsg + ")";
        } else {
            text = name;
        }

        // Passes the built text instead of the host, and always passes leaf as true, so the leaf
        // icon set above is used whatever the tree reports.
        Component component = super.getTreeCellRendererComponent(tree, text, selected, expanded, true, row, hasFocus);

        // These colours override the foreground that super chose. With an error, the text is light
        // gray when selected and gray otherwise; without one, it is white when selected and black
        // otherwise.
        if (selected) {
            component.setForeground(host.getError().isPresent() ? Color.lightGray : Color.white);
        } else {
            component.setForeground(host.getError().isPresent() ? Color.gray : Color.black);
        }
        return component;
    }

    /**
     * Callers must check that an error is present, because get() throws otherwise. UNKNOWN and any
     * other value fall through to the unknown-error text.
     */
    private String getErrorMessage(HyperVUiHost host) {
        String errorMsg;

        switch (host.getError().get()) {
            case OFFLINE:
                errorMsg = strRes.getString("ui.hyperv.host.offline");
                break;
            case BACKUP_FAILED:
                errorMsg = strRes.getString("ui.hyperv.host.backup.failed");
                break;
            case NOT_RESTORABLE:
                errorMsg = strRes.getString("ui.hyperv.host.not.restorable");
                break;
            default:
                errorMsg = strRes.getString("ui.hyperv.host.error.unknown");
                break;
        }
        return errorMsg;
    }

    private ImageIcon getHostIcon(HyperVUiHost host) {
        return uiImages.getIcon(host.getIcon());
    }
}
