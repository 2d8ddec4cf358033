/*
 * Builds the local computer container. The base loader is given the LOCAL root type, so only root
 * nodes of that type reach the selection editor. createContainer then wraps the root path with the
 * stored images and requester.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;

class FilesUiComputerFromTransferModelLoader
        extends FilesUiContainerFromTransferModelLoader<FilesUiComputer> {
    private final FilesUiImages images;
    private final FilesUiFilesRequester requester;

    FilesUiComputerFromTransferModelLoader(TreePathFactory treePathFactory, FilesUiSelectionStateModel stateModel,
                                           FilesUiImages images, FilesUiFilesRequester requester) {
        super(treePathFactory, FilesUiNode.Type.LOCAL, stateModel);
        this.images = images;
        this.requester = requester;
    }

    @Override
    public FilesUiComputer createContainer(TreePath rootPath, FilesUiSelectionStateModel stateModel) {
        return new FilesUiComputer(rootPath, stateModel, images, requester);
    }
}
