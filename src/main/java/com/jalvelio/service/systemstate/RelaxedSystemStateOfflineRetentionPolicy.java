/*
 * Decides retention from the user's selection: a writer or component path is to be removed when
 * the user selection holds no inclusion rule for its tree path.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.basic.BasicSelectionModel;

class RelaxedSystemStateOfflineRetentionPolicy implements SystemStateOfflineRetentionPolicy {

    private final BasicSelectionModel selectionModel;

    RelaxedSystemStateOfflineRetentionPolicy(BasicSelectionModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    @Override
    public boolean remove(WriterPath writerPath) {
        return remove(writerPath.toSelectionPath());
    }

    @Override
    public boolean remove(ComponentPath componentPath) {
        return remove(componentPath.toSelectionPath());
    }

    /**
     * Both overloads reduce to this check on the selection path, so a path with an inclusion is
     * kept and any other is removed.
     */
    private boolean remove(TreePath path) {
        return !selectionModel.getUserSelection().getNodeRuleSpecification(path).hasInclusion();
    }
}
