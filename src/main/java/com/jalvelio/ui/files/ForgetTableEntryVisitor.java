/*
 * Forgets a visited table entry. If the forgotten node is the one active in the tree view, the
 * view then moves to that node's parent.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiMasterDetailView;

class ForgetTableEntryVisitor implements FilesUiTableEntryVisitor
{
	private final TreeTableUiMasterDetailView<
		FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry > view;

	ForgetTableEntryVisitor(
		TreeTableUiMasterDetailView<
			FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry > view )
	{
		this.view = view;
	}

	@Override public void visit( FilesUiItem item )
	{
		item.forget();
	}

	@Override public void visit( FilesUiNode node )
	{
		// The parent is captured before forget so navigation still has a target afterwards; a null
		// here skips navigation.
		FilesUiTreeEntry nextEntry = view.getActiveTreeEntry() == node ?
			node.getParent() : null;

		node.forget();

		if (nextEntry != null)
		{
			view.navigateTo( nextEntry );
		}
	}
}
