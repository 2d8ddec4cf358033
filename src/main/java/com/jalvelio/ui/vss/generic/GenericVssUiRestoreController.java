package com.jalvelio.ui.vss.generic;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.vss.generic.GenericVssWriterComponentModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The applications restore mode's controller: the writers of the loaded backup, of which the user
 * picks the components to restore. The selection stays local until the restore starts.
 */
@Component
public class GenericVssUiRestoreController extends GenericVssUiController {

    @Autowired
    public GenericVssUiRestoreController(TreePathFactory treePathFactory) {
        // Editable, and lists only components selectable for restore; the selection is held in
        // this controller's user layer.
        super(treePathFactory, true, GenericVssWriterComponentModel::isSelectableForRestore);
    }
}
