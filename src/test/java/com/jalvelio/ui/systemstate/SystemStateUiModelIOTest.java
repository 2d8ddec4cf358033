/*
 * Checks that isEmpty is true for a default SystemStateTransferModel and turns false once its
 * selection holds one included node. The selection is built with a layered editor on the User
 * layer, saved through SelectionIO and set on the same transfer model.
 */
package com.jalvelio.ui.systemstate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;

import org.junit.jupiter.api.Test;

class SystemStateUiModelIOTest {

    @Test
    void isEmptyIsTrueOnlyWithoutInclusionRoots() {
        TreePathFactory treePathFactory = new TreePathFactory(false);
        SystemStateUiModelIO modelIO = new SystemStateUiModelIO(treePathFactory, null);
        SystemStateTransferModel transferModel = new SystemStateTransferModel();
        assertTrue(modelIO.isEmpty(transferModel));

        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        // A single included node on one layer is enough to make the model non-empty.
        editor.getLayerEditor(Authority.User).includeNode(treePathFactory.create("writer"));
        // SelectionIO.save turns the built selection into the form the transfer model holds.
        transferModel.setSelectionModel(SelectionIO.save(editor.build()));
        assertFalse(modelIO.isEmpty(transferModel));
    }
}
