package com.jalvelio.vss;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Set;
import java.util.function.Consumer;

public interface VssOfflineEntityDetector {

    /**
     * Detects offline components among a set of selected components, producing a result containing issues,
     * offline writers and inclusion models for the offline components.
     *
     * @param liveModel the current tree model of all live components
     * @param selectedComponents the set of selected components under consideration
     * @return the result containing issues and altered inclusion models
     */
    VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents);

    static VssOfflineEntityDetector fromList(Iterable<VssOfflineEntityDetector> detectors) {
        return new ListVssOfflineEntityDetector(detectors);
    }

    /**
     * Passes each result to then before returning it unchanged; if then throws, detect throws too.
     */
    static VssOfflineEntityDetector interceptResult(VssOfflineEntityDetector delegate, Consumer<VssOfflineEntityResult> then) {
        return (liveModel, selectedComponents) -> {
            VssOfflineEntityResult result = delegate.detect(liveModel, selectedComponents);
            then.accept(result);
            return result;
        };
    }

    /**
     * Empty implementation
     */
    VssOfflineEntityDetector EMPTY = (liveModel, selectedComponents) -> VssOfflineEntityResult.EMPTY;

}
