/*
 * Adapts the generic transfer-model container loader to network volumes. It passes the NETWORK
 * node type to the base loader and keeps the images and files requester that each created network
 * container needs.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;

class FilesUiNetworkFromTransferModelLoader extends FilesUiContainerFromTransferModelLoader<FilesUiNetwork>
{

   private final FilesUiImages images;
   private final FilesUiFilesRequester requester;
   
   FilesUiNetworkFromTransferModelLoader(TreePathFactory treePathFactory, FilesUiSelectionStateModel stateModel, FilesUiImages images, FilesUiFilesRequester requester)
   {
      super(treePathFactory, FilesUiNode.Type.NETWORK, stateModel);
      this.images = images;
      this.requester = requester;
   }

   /**
    * Called with the root path and state model; the requester given here decides where the
    * container fetches its files from.
    */
   @Override
   public FilesUiNetwork createContainer(TreePath rootPath, FilesUiSelectionStateModel stateModel)
   {
      return new FilesUiNetwork(rootPath, stateModel, images, requester);
   }
}
