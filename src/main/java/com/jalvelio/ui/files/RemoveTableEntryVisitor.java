/*
 * Marks each visited item or node as removed.
 */
package com.jalvelio.ui.files;

class RemoveTableEntryVisitor implements FilesUiTableEntryVisitor
{
	@Override public void visit( FilesUiItem item )
	{
		item.remove();
	}

	@Override public void visit( FilesUiNode node )
	{
		node.remove();
	}
}
