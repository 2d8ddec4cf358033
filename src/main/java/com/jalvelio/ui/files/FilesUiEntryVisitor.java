/*
 * Visitor with one callback per files entry kind, used by accept for double dispatch.
 */
package com.jalvelio.ui.files;

interface FilesUiEntryVisitor {
	void visit(FilesUiComputer computer);
	
	void visit(FilesUiNetwork network);
	
	void visit(FilesUiNode node);
	
	void visit(FilesUiItem item);
}
