/*
 * Picks a tree cell renderer by visiting a tree entry. Each visit method stores the renderer that
 * matches the entry's kind, and getRenderer returns whatever the most recent visit chose.
 */
package com.jalvelio.ui.files;

import javax.swing.tree.TreeCellRenderer;

class FilesUiTreeEntryRendererVisitor implements FilesUiTreeEntryVisitor
{
	private final FilesUiComputerTreeCellRenderer computerRenderer;
	private final FilesUiNetworkTreeCellRenderer networkRenderer;
	private final FilesUiNodeTreeCellRenderer nodeRenderer;
	/**
	 * Null until the first visit, and each visit overwrites it, so read getRenderer right after
	 * the entry accepts this visitor.
	 */
	private TreeCellRenderer renderer;

	FilesUiTreeEntryRendererVisitor( FilesUiComputerTreeCellRenderer computerRenderer,
		FilesUiNetworkTreeCellRenderer networkRenderer, FilesUiNodeTreeCellRenderer nodeRenderer )
	{
		this.computerRenderer = computerRenderer;
		this.networkRenderer = networkRenderer;
		this.nodeRenderer = nodeRenderer;
	}

	public TreeCellRenderer getRenderer()
	{
		return renderer;
	}

	@Override public void visit( FilesUiComputer computer )
	{
		renderer = computerRenderer;
	}

	@Override public void visit( FilesUiNetwork network )
	{
		renderer = networkRenderer;
	}

	@Override public void visit( FilesUiNode node )
	{
		renderer = nodeRenderer;
	}
}
