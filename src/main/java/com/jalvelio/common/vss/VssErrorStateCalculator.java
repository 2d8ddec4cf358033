package com.jalvelio.common.vss;

import com.jalvelio.vss.model.VssTreeModel;

/**
 * Works out the error state of each entity of a feature model from the writer tree of a VSS
 * session, e.g. which selected databases have no component in the tree.
 *
 * @param <T> type of the feature model
 */
@FunctionalInterface
public interface VssErrorStateCalculator<T> {

    /**
     * @param inputModel the feature model
     * @param treeModel  the VSS writer tree
     * @return a copy of the model whose entities carry their error state.
     */
    T calculate(T inputModel, VssTreeModel treeModel);
}
