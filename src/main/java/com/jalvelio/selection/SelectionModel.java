package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

import java.util.Collections;
import java.util.Optional;

public interface SelectionModel extends InclusionModel {
    /**
     * Null object with no selection state and no roots, where everything is No; its relative model
     * is itself.
     */
    SelectionModel EMPTY = new SelectionModel() {
        @Override
        public Optional<ItemSelection> getSelectionState(SelectionItem item) {
            return Optional.empty();
        }

        @Override
        public Optional<NodeSelection> getSelectionState(SelectionNode node) {
            return Optional.empty();
        }

        @Override
        public Iterable<InclusionEntry> listInclusionRoots() {
            return Collections.emptyList();
        }

        @Override
        public SelectionModel getRelativeSelectionModel(TreePath path) {
            return this;
        }

        @Override
        public boolean hasInclusionRoots() {
            return false;
        }

        @Override
        public InclusionResult isIncluded(SelectionItem item) {
            return InclusionResult.No;
        }

        @Override
        public InclusionResult isIncluded(SelectionNode node) {
            return InclusionResult.No;
        }
    };

    /**
     * Get the selection state for the item.
     * @return The selection state if available, empty if not.
     */
    Optional<ItemSelection> getSelectionState(SelectionItem item);

    /**
     * Get the selection state for the node.
     * @return The selection state if available, empty if not.
     */
    Optional<NodeSelection> getSelectionState(SelectionNode node);

    /**
     * List the inclusion roots of the selection model.
     * @return An ordered list of all the inclusion roots.
     */
    @Override
    Iterable<InclusionEntry> listInclusionRoots();

    /**
     * Get selection information relative to a specific tree path. Useful for discovery on sub trees.
     * @param rootPath Path to work with.
     * @return Selection information of the subtree. The paths contained in this object are still relative to the input tree and not to the {@code rootPath} itself.
     */
    SelectionModel getRelativeSelectionModel(TreePath rootPath);

    default boolean isDirectlyIncluded(SelectionNode node) {
        // True only for a node whose own rule is Inclusion; inherited or child inclusion does not
        // count, and a missing state gives false.
        return getSelectionState(node).map(nodeState -> nodeState.getRuleType().isPresent() && (nodeState.getRuleType().get() == NodeRuleType.Inclusion)).orElse(false);
    }
}
