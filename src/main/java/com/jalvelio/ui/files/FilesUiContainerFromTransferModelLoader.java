/*
 * Loads a selection model into the shared state model and builds the root container for one root
 * type. Both loading paths copy the model, keeping only root nodes of that type. They load the
 * copy into a new layered editor under a fresh root path and install that editor in the state
 * model. loadSelection then resets the state model, while load skips the reset and returns a
 * container made by the subclass.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.selection.schema.SelectionNode;
import com.jalvelio.selection.schema.StandardSelectionModel;

abstract class FilesUiContainerFromTransferModelLoader<C> {
    private final TreePathFactory treePathFactory;
    private final FilesUiNode.Type rootType;
    private final FilesUiSelectionStateModel stateModel;

    FilesUiContainerFromTransferModelLoader(TreePathFactory treePathFactory, FilesUiNode.Type rootType,
                                            FilesUiSelectionStateModel stateModel) {
        this.treePathFactory = treePathFactory;
        this.rootType = rootType;
        this.stateModel = stateModel;
    }

    void loadSelection(SelectionModel model) {
        var rootPath = treePathFactory.create();
        loadSelection(model, rootPath);
        // Reset runs only after the new editor is installed in the state model.
        stateModel.reset();
    }

    private void loadSelection(SelectionModel model, TreePath rootPath) {
        var editor = new BasicLayeredSelectionModelEditor();
        SelectionIO.load(getFilterModel(model, rootType), rootPath, editor);
        stateModel.setEditor(editor);
    }

    public C load(SelectionModel model) {
        var rootPath = treePathFactory.create();
        loadSelection(model, rootPath);
        // Unlike loadSelection, no reset happens here.
        return createContainer(rootPath, stateModel);
    }

    abstract C createContainer(TreePath rootPath, FilesUiSelectionStateModel stateModel);

    /**
     * Builds a filtered copy that keeps all filters and every layer's id and global flag, but only
     * nodes whose name gives the wanted root type. For example, a layer with one LOCAL node and
     * two nodes of another type becomes a layer holding just the LOCAL node when type is LOCAL. A
     * layer stays in the copy even when filtering leaves it empty.
     */
    private SelectionModel getFilterModel(SelectionModel model, FilesUiNode.Type type) {
        var newModel = new SelectionModel();
        newModel.getFilters().addAll(model.getFilters());
        for (StandardSelectionModel oldLayer : model.getLayers()) {
            var newLayer = new StandardSelectionModel();
            newLayer.setId(oldLayer.getId());
            newLayer.setGlobal(oldLayer.getGlobal());
            for (SelectionNode node : oldLayer.getNodes()) {
                var nodeType = FilesUiNode.Type.getRootType(node.getName());
                if (nodeType == type) {
                    newLayer.getNodes().add(node);
                }
            }
            newModel.getLayers().add(newLayer);
        }
        return newModel;
    }
}
