/*
 * Renders the root row of the tree. The icon comes from the root's current rule result, the label
 * is a fixed localized string rather than the node's text, and the foreground colour is forced
 * according to selection.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class SystemStateUiRootRenderer extends DefaultTreeCellRenderer {

	private final UiImages uiImages;
	private final String text;

	SystemStateUiRootRenderer(StringResource strRes, UiImages uiImages) {
		this.uiImages = uiImages;
		text = strRes.getString("ui.backup.systemstate.root");
	}

	@Override
	public Component getTreeCellRendererComponent(
			JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		SystemStateUiRoot root = (SystemStateUiRoot)value;

		ImageIcon icon = uiImages.getIcon(root.getIcon());
		// One renderer instance paints every root row, so both icons are set on each call; setting
		// open and closed to the same image keeps it unchanged when the row is expanded or
		// collapsed.
		this.setOpenIcon(icon);
		this.setClosedIcon(icon);

		// The resource text is passed instead of the node, so that text is the label. Leaf is
		// forced to false so the default renderer uses the open and closed icons rather than its
		// leaf icon.
		Component rendererComponent = super.getTreeCellRendererComponent(tree, text, selected, expanded, false,
				row, hasFocus);
		if (selected) {
			rendererComponent.setForeground(Color.white);
		}
		else {
			rendererComponent.setForeground(Color.black);
		}
		return rendererComponent;
	}
}
