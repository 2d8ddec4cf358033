/*
 * When applied, asks the supplier whether everything is included, then either includes the root
 * node or clears the editor's local selection.
 */
package com.jalvelio.ui.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.StandardSelectionEditor;

import java.util.function.Supplier;

public class IncludeAllDefaultStrategy implements IncludeAllStrategy {
    private final Supplier<Boolean> includeAll;
    private final TreePath root;

    public IncludeAllDefaultStrategy(Supplier<Boolean> includeAll, TreePath root) {
        this.includeAll = includeAll;
        this.root = root;
    }

    @Override
    public void apply(StandardSelectionEditor selectionEditor) {
        // The supplier is read on each apply, so the choice follows its current value.
        if (includeAll.get()) {
            selectionEditor.includeNode(root);

        } else {
            selectionEditor.clearLocal();
        }
    }
}
