/*
 * Does the second half of the double dispatch. Each visit overload stores either the root renderer
 * or the writer renderer in a field, and getRenderer returns it; the field is null until the first
 * visit.
 */
package com.jalvelio.ui.systemstate;

import javax.swing.tree.TreeCellRenderer;

class SystemStateUiTreeEntryRendererVisitor implements SystemStateUiTreeEntryVisitor {

	private final SystemStateUiRootRenderer rootRenderer;
	private final SystemStateUiWriterRenderer writerRenderer;
	private TreeCellRenderer renderer;

	SystemStateUiTreeEntryRendererVisitor(
			SystemStateUiRootRenderer rootRenderer,
			SystemStateUiWriterRenderer writerRenderer) {
		this.rootRenderer = rootRenderer;
		this.writerRenderer = writerRenderer;
	}

	public TreeCellRenderer getRenderer() {
		return renderer;
	}

	@Override
	public void visit(SystemStateUiRoot root) {
		renderer = rootRenderer;
	}

	@Override
	public void visit(SystemStateUiWriter writer) {
		renderer = writerRenderer;
	}
}
