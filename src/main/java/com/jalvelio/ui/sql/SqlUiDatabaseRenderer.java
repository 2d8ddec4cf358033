/*
 * Swing cell renderer for database nodes. It sets the leaf icon from the entry's current rule,
 * appends a localized error note in parentheses to the name, and greys out the text of entries
 * with an error.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class SqlUiDatabaseRenderer extends DefaultTreeCellRenderer {

    private final StringResource strRes;
    private final UiImages uiImages;

    SqlUiDatabaseRenderer(StringResource strRes, UiImages uiImages) {
        this.strRes = strRes;
        this.uiImages = uiImages;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Only SqlUiDatabase values are expected here; any other value throws ClassCastException.
        SqlUiDatabase database = (SqlUiDatabase) value;

        // Set before calling super, which draws the leaf icon from this property.
        setLeafIcon(getDatabaseIcon(database));

        String text;
        if (database.getError().isPresent()) {
            text = switch (database.getError().get()) {
                case OFFLINE -> database.getName() + " (" + strRes.getString("ui.sql.database.offline") + ")";
                case MASTER_NOT_RESTORABLE -> database.getName() + " (" + strRes.getString("ui.sql.database.master.not.restorable") + ")";
                case BACKUP_FAILED -> database.getName() + " (" + strRes.getString("ui.sql.database.backup.failed") + ")";
                // Needs the instance and its server to be attached. The server name is passed as
                // the first MessageFormat argument.
                case SERVER_NAME_CHANGED -> database.getName() + " (" + MessageFormat.format(strRes.getString("ui.sql.database.server.name.changed"), database.getInstance().getServer().getName()) + ")";
                // UNKNOWN and any other value share the unknown-error text.
                default -> database.getName() + " (" + strRes.getString("ui.sql.database.error.unknown") + ")";
            };
        } else {
            text = database.getName();
        }

        // Passes the built text and forces leaf to true, so the leaf icon set above is used.
        Component component = super.getTreeCellRendererComponent(tree, text, sel, expanded, true, row, hasFocus);
        // Selected rows use light colours and unselected rows dark ones. A grey shade marks an
        // error in either case.
        if (sel) {
            component.setForeground(database.getError().isPresent() ? Color.lightGray : Color.white);
        } else {
            component.setForeground(database.getError().isPresent() ? Color.gray : Color.black);
        }
        return component;
    }

    private ImageIcon getDatabaseIcon(SqlUiDatabase database) {
        return uiImages.getIcon(database.getIcon());
    }
}
