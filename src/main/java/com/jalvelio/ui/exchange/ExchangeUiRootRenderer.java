/*
 * Draws the root node as a fixed localized label with an icon picked from the root's rule result.
 * It uses the same icon for the open and closed states, with white text when the node is selected
 * and black otherwise.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ExchangeUiRootRenderer extends DefaultTreeCellRenderer {

  private final UiImages uiImages;
  private final String text;

  ExchangeUiRootRenderer(StringResource strRes, UiImages uiImages) {
    this.uiImages = uiImages;
    this.text = strRes.getString("ui.backup.exchange.mode");
  }

  @Override
  public Component getTreeCellRendererComponent(
      JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

    ExchangeUiRoot root = (ExchangeUiRoot) value;
    ImageIcon icon = uiImages.getIcon(root.getIcon());

    setOpenIcon(icon);
    setClosedIcon(icon);

    // The label text is passed in place of the node, so the shown string never depends on the
    // node. Passing leaf as false keeps the leaf icon from ever being used.
    Component component =
        super.getTreeCellRendererComponent(tree, text, selected, expanded, false, row, hasFocus);

    if (selected) {
      component.setForeground(Color.white);
    } else {
      component.setForeground(Color.black);
    }

    return component;
  }
}
