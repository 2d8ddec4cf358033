/*
 * Draws a server node as its name, adding a localized error reason when the server has an error,
 * with an icon taken from the server's rule result. Servers with an error get dimmer text colours
 * so they stand apart from working servers.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class ExchangeUiServerRenderer extends DefaultTreeCellRenderer {

  private final StringResource strRes;
  private final UiImages uiImages;

  ExchangeUiServerRenderer(StringResource strRes, UiImages uiImages) {
    this.strRes = strRes;
    this.uiImages = uiImages;
  }

  @Override
  public Component getTreeCellRendererComponent(
      JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

    ExchangeUiServer server = (ExchangeUiServer) value;
    ImageIcon icon = getServerIcon(server);

    setOpenIcon(icon);
    setClosedIcon(icon);

    String text;

    if (!server.getError().isPresent()) {
      text = server.getName();
    } else {
      String errorMsg = getErrorMessage(server);

      // For example, an offline server named EX01 shows as "EX01 (" followed by the localized
      // offline text and ")".
      text = server.getName() + " (" + errorMsg + ")";
    }

    Component component =
        super.getTreeCellRendererComponent(tree, text, selected, expanded, false, row, hasFocus);

    if (selected) {
      // A server with an error uses light gray when selected and gray otherwise, instead of white
      // and black.
      component.setForeground(server.getError().isPresent() ? Color.lightGray : Color.white);
    } else {
      component.setForeground(server.getError().isPresent() ? Color.gray : Color.black);
    }

    return component;
  }

  private String getErrorMessage(ExchangeUiServer server) {
    String errorMsg;

    // This runs only after getError() was found present, so get() has a value.
    switch (server.getError().get()) {
      case OFFLINE:
        errorMsg = strRes.getString("ui.exchange.server.offline");
        break;
      case UNKNOWN:
      // UNKNOWN and any other constant share the generic error text.
      default:
        errorMsg = strRes.getString("ui.exchange.server.error.unknown");
        break;
    }

    return errorMsg;
  }

  private ImageIcon getServerIcon(ExchangeUiServer server) {
    return uiImages.getIcon(server.getIcon());
  }
}
