/*
 * Is the single cell renderer installed on the JTree. It has the node accept a shared visitor to
 * choose a type-specific renderer and then delegates painting to that renderer.
 */
package com.jalvelio.ui.systemstate;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

class SystemStateUiTreeEntryRenderer implements TreeCellRenderer {

	private final SystemStateUiTreeEntryRendererVisitor visitor;

	SystemStateUiTreeEntryRenderer(SystemStateUiTreeEntryRendererVisitor visitor) {
		this.visitor = visitor;
	}

	@Override
	public Component getTreeCellRendererComponent(
			JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		SystemStateUiTreeEntry view = (SystemStateUiTreeEntry)value;
		// Must run before getRenderer, because the visitor only stores its choice in a field.
		// Sharing one visitor relies on all painting happening on one thread.
		view.accept(visitor);
		TreeCellRenderer renderer = visitor.getRenderer();
		return renderer.getTreeCellRendererComponent(tree, view, selected, expanded, leaf, row, hasFocus);
	}
}
