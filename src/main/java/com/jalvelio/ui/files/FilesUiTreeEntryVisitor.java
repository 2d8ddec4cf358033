/*
 * Double-dispatch callbacks, one for each tree entry kind: computer, network and node.
 */
package com.jalvelio.ui.files;

interface FilesUiTreeEntryVisitor
{
	void visit( FilesUiComputer computer );

	void visit( FilesUiNetwork network );

	void visit( FilesUiNode node );
}
