/*
 * Checks that when the computer forgets a loaded node, a JTree over FilesUiTreeModel drops that
 * node from its selection and its expanded paths. One folder node under the root is loaded into
 * the computer, and the model wraps the computer. The tree path comes from the model's
 * getEntryPath, and the tree is never shown, so no display is needed.
 */
package com.jalvelio.ui.files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.ui.model.IncludeAllStrategy;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import javax.swing.JTree;

import org.junit.jupiter.api.Test;

/**
 * The files tree model on a JTree, without a display.
 */
class FilesUiTreeModelTest {

    @Test
    void forgottenNodeLeavesTreeSelectionAndExpansion() {
        TreePath root = new TreePathFactory(true).create();
        FilesUiSelectionStateModel stateModel = new FilesUiSelectionStateModel(null, root,
                IncludeAllStrategy.clearOnlyStrategy);
        FilesUiComputer computer = new FilesUiComputer(root, stateModel, null, null);
        FilesUiNode node = new FilesUiNode(OptionalInt.empty(), root.append("dir"), OptionalLong.empty(),
                OptionalLong.empty(), stateModel, null, FilesUiNode.Type.FOLDER, Optional.empty());
        computer.loaded(List.of(node));
        FilesUiTreeModel model = new FilesUiTreeModel(computer);
        JTree tree = new JTree(model);
        // The path is taken while the node is still loaded, so the same path object can be asked
        // about after the node is forgotten.
        javax.swing.tree.TreePath nodePath = model.getEntryPath(node);
        tree.expandPath(nodePath);
        tree.setSelectionPath(nodePath);

        // The tree learns of the removal only through the model's listeners, so both assertions
        // depend on forget leading the model to notify the tree.
        computer.forget(node);

        assertNull(tree.getSelectionPath());
        assertFalse(tree.isExpanded(nodePath));
    }
}
