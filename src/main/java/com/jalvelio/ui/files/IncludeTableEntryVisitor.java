/*
 * Marks each visited item or node as included.
 */
package com.jalvelio.ui.files;

class IncludeTableEntryVisitor implements FilesUiTableEntryVisitor
{
	@Override public void visit( FilesUiItem item )
	{
		item.include();
	}

	@Override public void visit( FilesUiNode node )
	{
		node.include();
	}
}
