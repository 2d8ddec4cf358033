/*
 * Base for the tree's root containers. It binds the generic tree-table container to the files node
 * and table entry types and keeps the requester, which decides whether the container is read-only.
 * Subclasses add dispatch to a container visitor.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.tt.TreeTableUiBaseContainer;

abstract class FilesUiContainer
        extends TreeTableUiBaseContainer<FilesUiSelectionStateModel, FilesUiNode, FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry>
        implements FilesUiTreeEntry {
    private final FilesUiFilesRequester requester;

    FilesUiContainer(TreePath path, FilesUiSelectionStateModel stateModel, FilesUiFilesRequester requester) {
        super(FilesUiNode.class, FilesUiTableEntry.class, path, stateModel);
        this.requester = requester;
    }

    abstract void accept(FilesUiContainerVisitor visitor);

    public FilesUiFilesRequester getRequester() {
        return requester;
    }

    @Override
    public boolean isReadOnly() {
        return requester.isReadOnly();
    }
}
