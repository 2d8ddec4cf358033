/*
 * Draws a server node as a localized server label with an icon for its selection state. When the
 * server carries an error, a localized reason is appended in parentheses and the text is dimmed.
 * The same icon is set for both the open and closed states, and the node is always drawn as
 * non-leaf.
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
 * An implementation of {@link DefaultTreeCellRenderer} to display a Hyper-V server node
 * of the tree hierarchy.
 *
 */
class HyperVUiServerRenderer extends DefaultTreeCellRenderer {

  private final StringResource strRes;
  private final UiImages uiImages;

  HyperVUiServerRenderer(StringResource strRes, UiImages uiImages) {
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
    HyperVUiServer server = (HyperVUiServer) value;
    ImageIcon icon = getServerIcon(server);
    setOpenIcon(icon);
    setClosedIcon(icon);

    // Example: an OFFLINE server shows the server name followed by the offline message in
    // parentheses.
    String name = strRes.getString("ui.hyperv.server.name");
    String text;
    if (!server.getError().isPresent()) {
      text = name;
    } else {
      String errorMsg = getErrorMessage(server);
      text = name + " (" + errorMsg + ")";
    }

    // leaf is forced to false so the default renderer uses the open or closed icon set above
    // instead of its leaf icon.
    Component component = super.getTreeCellRendererComponent(tree, text, selected, expanded, 
        /* leaf= */ false, row, hasFocus);

    if (selected) {
      // Servers with an error are drawn in grey shades; light grey is used on the selection
      // background.
      component.setForeground(server.getError().isPresent() ? Color.lightGray : Color.white);
    } else {
      component.setForeground(server.getError().isPresent() ? Color.gray : Color.black);
    }

    return component;
  }

  private String getErrorMessage(HyperVUiServer server) {
    String errorMsg;
    // Called only when the error is present, so get cannot fail here; any value other than OFFLINE
    // gets the unknown-error text.
    switch (server.getError().get()) {
      case OFFLINE:
        errorMsg = strRes.getString("ui.hyperv.server.offline");
        break;
      case UNKNOWN:
      default:
        errorMsg = strRes.getString("ui.hyperv.server.error.unknown");
        break;
    }
    return errorMsg;
  }

  private ImageIcon getServerIcon(HyperVUiServer server) {
    return uiImages.getIcon(server.getIcon());
  }
}
