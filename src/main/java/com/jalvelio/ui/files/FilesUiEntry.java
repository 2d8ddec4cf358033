/*
 * Files tree-table entry type that dispatches itself to a FilesUiEntryVisitor through accept.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiEntry;

interface FilesUiEntry extends TreeTableUiEntry<
		FilesUiEntry,
		FilesUiTreeEntry,
		FilesUiTableEntry> {
	void accept(FilesUiEntryVisitor visitor);
}
