/*
 * Swing renderer for FilesUiNode entries in the tree. It draws the node's image as both the open
 * and the closed icon. It shows the node's localized name and takes the text colour from the node
 * for the current selection state.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer of the nodes in the tree view.
 */
class FilesUiNodeTreeCellRenderer extends DefaultTreeCellRenderer
{
   private final StringResource strRes;
   private final UiImages uiImages;

   FilesUiNodeTreeCellRenderer(StringResource strRes, UiImages uiImages)
   {
      this.strRes = strRes;
      this.uiImages = uiImages;
   }

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
   {
      // The cast requires FilesUiNode values; any other value throws ClassCastException.
      final FilesUiNode node = (FilesUiNode) value;
      final Icon uiIcon = getNodeIcon(node);

      setOpenIcon(uiIcon);
      setClosedIcon(uiIcon);

      // The name is a UiText resolved through the string resource at render time.
      final String title = node.getName().toText(strRes);
      // leaf is passed as false so the base renderer always uses the icons set above, even for
      // leaf nodes.
      final Component rendererComponent = super.getTreeCellRendererComponent(tree, title, selected, expanded, false, row, hasFocus);
      // The node decides the colour for the selected or unselected state, for example through its
      // grey-out flag.
      rendererComponent.setForeground(node.getForegroundColor(selected));

      return rendererComponent;
   }

   private Icon getNodeIcon(FilesUiNode uiNode)
   {
      final UiImage uiImage = uiNode.getImage();
      return uiImages.getIcon(uiImage);
   }

}
