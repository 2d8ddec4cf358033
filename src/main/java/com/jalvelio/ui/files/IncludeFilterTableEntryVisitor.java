/*
 * Applies the include name filter to a visited node. Visiting a plain item throws
 * UnsupportedOperationException, so only nodes may be passed.
 */
package com.jalvelio.ui.files;

import com.jalvelio.selection.ItemNameFilter;

class IncludeFilterTableEntryVisitor implements FilesUiTableEntryVisitor
{
	private final ItemNameFilter filter;

	IncludeFilterTableEntryVisitor( ItemNameFilter filter )
	{
		this.filter = filter;
	}

	@Override public void visit( FilesUiItem item )
	{
		throw new UnsupportedOperationException();
	}

	@Override public void visit( FilesUiNode node )
	{
		node.include( filter );
	}
}
