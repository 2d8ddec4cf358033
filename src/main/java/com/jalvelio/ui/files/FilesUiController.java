/*
 * Controller contract for the files tree-table view. It combines the table actions, the tree
 * actions and the generic tree-table controller, and adds navigateTo, expand and collapse for each
 * tree entry kind: computer, network and node.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiController;

public interface FilesUiController
        extends FilesUiTableController<FilesUiView>, FilesUiTreeActionsController,
        TreeTableUiController<FilesUiView, FilesUiContainer, FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> {
    void navigateTo(FilesUiComputer computer);

    void expand(FilesUiComputer computer);

    void collapse(FilesUiComputer computer);

    void navigateTo(FilesUiNetwork network);

    void expand(FilesUiNetwork network);

    void collapse(FilesUiNetwork network);

    void navigateTo(FilesUiNode node);

    void expand(FilesUiNode node);

    void collapse(FilesUiNode node);
}
