/*
 * Swing renderer for the network volume entry in the tree. It uses the container's tree icon for
 * both the open and closed states. It shows a fixed localized title instead of the node's own text
 * and picks a fixed text colour by selection.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer of the "Network Volume" entry in the tree navigation view.
 */
class FilesUiNetworkTreeCellRenderer extends DefaultTreeCellRenderer
{
   private final StringResource strRes;
   private final UiImages uiImages;

   FilesUiNetworkTreeCellRenderer(StringResource strRes, UiImages uiImages)
   {
      this.strRes = strRes;
      this.uiImages = uiImages;
   }

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
   {
      // The cast requires this renderer to receive only FilesUiNetwork values; any other value
      // throws ClassCastException.
      final FilesUiNetwork network = (FilesUiNetwork) value;
      final Icon uiIcon = getNetworkIcon(network);

      // Setting both icons makes the entry look the same whether expanded or collapsed.
      setOpenIcon(uiIcon);
      setClosedIcon(uiIcon);

      final String title = strRes.getString("ui.files.network.name");
      // leaf is forced to false so the base renderer uses the open/closed icon set above instead
      // of its leaf icon.
      final Component rendererComponent = super.getTreeCellRendererComponent(tree, title, selected, expanded, false, row, hasFocus);
      // White when selected and black otherwise, replacing whatever colour the base renderer
      // chose.
      if (selected)
      {
         rendererComponent.setForeground(Color.white);
      }
      else
      {
         rendererComponent.setForeground(Color.black);
      }

      return rendererComponent;
   }

   private Icon getNetworkIcon(FilesUiNetwork uiNetwork)
   {
      final UiImage uiImage = uiNetwork.getTreeIcon();
      return uiImages.getIcon(uiImage);
   }

}
