/*
 * Draws each mailbox database node of the Exchange tree with the icon the database names and a
 * caption that reflects its state. It picks the leaf icon, builds the text, lets
 * DefaultTreeCellRenderer prepare the label, then overrides the foreground colour by selection and
 * error.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer of one {@link ExchangeUiMailboxDatabase}: its caption, a localised error reason or an
 * inactive marker after it, and errored databases greyed out.
 */
class ExchangeUiMailboxDatabaseRenderer extends DefaultTreeCellRenderer {

    private final StringResource strRes;
    private final UiImages uiImages;

    ExchangeUiMailboxDatabaseRenderer(StringResource strRes, UiImages uiImages) {
        this.strRes = strRes;
        this.uiImages = uiImages;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        // Every value given to this renderer must be an ExchangeUiMailboxDatabase; any other node
        // type throws ClassCastException.
        ExchangeUiMailboxDatabase database = (ExchangeUiMailboxDatabase) value;
        // Set before the super call, which takes its icon from the leaf icon.
        setLeafIcon(uiImages.getIcon(database.getIcon()));

        String text;
        // An error outranks inactivity. An errored database that is also inactive shows only the
        // error reason, as in "DB1 (offline text)".
        if (database.getError().isPresent()) {
            text = database.getCaption() + " (" + getErrorMessage(database) + ")";
        } else if (!database.isActive()) {
            text = database.getCaption() + " (" + strRes.getString("ui.exchange.mailbox.database.inactive") + ")";
        } else {
            text = database.getCaption();
        }

        // Passing leaf as true makes the superclass always use the leaf icon set above, whatever
        // the tree reports.
        Component component = super.getTreeCellRendererComponent(tree, text, selected, expanded, true, row, hasFocus);

        // Only errors grey the text; an inactive database without an error keeps the normal
        // colours.
        boolean dimmed = database.getError().isPresent();
        if (selected) {
            component.setForeground(dimmed ? Color.lightGray : Color.white);
        } else {
            component.setForeground(dimmed ? Color.gray : Color.black);
        }
        return component;
    }

    private String getErrorMessage(ExchangeUiMailboxDatabase database) {
        switch (database.getError().get()) {
            case OFFLINE:
                return strRes.getString("ui.exchange.mailbox.database.offline");
            case BACKUP_FAILED:
                return strRes.getString("ui.exchange.mailbox.database.backup.failed");
            // Any other error value, including UNKNOWN, falls back to the generic error text.
            default:
                return strRes.getString("ui.exchange.mailbox.database.error.unknown");
        }
    }
}
