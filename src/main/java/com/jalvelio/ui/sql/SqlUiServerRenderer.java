/*
 * Renders a server node of the SQL tree. It uses the server's icon for both the open and closed
 * states, appends a localized error suffix to the name when the server reports an error, and greys
 * the text of servers that are in error.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class SqlUiServerRenderer extends DefaultTreeCellRenderer {

  private final StringResource strRes;
  private final UiImages uiImages;

  SqlUiServerRenderer(StringResource strRes, UiImages uiImages) {
    this.strRes = strRes;
    this.uiImages = uiImages;
  }

  @Override
  public Component getTreeCellRendererComponent(
      JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
      boolean hasFocus) {
    // The value must be a SqlUiServer, because SqlUiTreeEntryRendererVisitor selects this renderer
    // only for server entries. Any other type would throw ClassCastException.
    SqlUiServer server = (SqlUiServer) value;
    ImageIcon icon = getServerIcon(server);
    this.setOpenIcon(icon);
    this.setClosedIcon(icon);
    String text = server.getName();
    if (server.getError().isPresent()) {
      String errorMsg;
      // Only OFFLINE has its own message, and any other error kind falls to the generic
      // unknown-error text. For example, an offline server "db1" is shown as "db1 (" plus the
      // offline text plus ")".
      switch (server.getError().get()) {
        case OFFLINE:
          errorMsg = strRes.getString("ui.sql.server.offline");
          break;
        default:
          errorMsg = strRes.getString("ui.sql.server.error.unknown");
      }
      text += " (" + errorMsg + ")";
    }
    // The built text replaces the entry as the value shown by the base renderer. Leaf is passed as
    // false so the base renderer uses the open/closed icon set above rather than its leaf icon.
    Component component = super.getTreeCellRendererComponent(tree, text, selected, expanded, false,
        row, hasFocus);
    // The foreground is set after the super call because DefaultTreeCellRenderer resets it on
    // every call. Servers in error stay dimmed whether or not they are selected.
    if (selected) {
      component
          .setForeground(server.getError().isPresent() ? Color.lightGray : Color.white);
    } else {
      component.setForeground(server.getError().isPresent() ? Color.gray : Color.black);
    }
    return component;
  }

  private ImageIcon getServerIcon(SqlUiServer server) {
    return uiImages.getIcon(server.getIcon());
  }
}
