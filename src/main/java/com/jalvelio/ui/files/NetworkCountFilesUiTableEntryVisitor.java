/*
 * Counts visited nodes of network type; items and other nodes leave the count, which starts at
 * zero, unchanged.
 */
package com.jalvelio.ui.files;

class NetworkCountFilesUiTableEntryVisitor implements FilesUiTableEntryVisitor
{
	private int networkCount;

	int getNetworkCount()
	{
		return networkCount;
	}

	@Override public void visit( FilesUiNode node )
	{
		if (node.getType() == FilesUiNode.Type.NETWORK)
		{
			++networkCount;
		}
	}

	@Override public void visit( FilesUiItem item )
	{
	}
}
