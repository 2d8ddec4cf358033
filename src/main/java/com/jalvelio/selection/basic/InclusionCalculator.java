package com.jalvelio.selection.basic;

import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;

import java.util.Optional;

/**
 * An InclusionCalculator determines the inclusion rules for an item based on the children of a rule tree
 */
interface InclusionCalculator {
    /**
     * Determines the inclusion of an item by recursively applying the inclusion rules of all children and itself
     * @param item The item to check for inclusion
     * @return The inclusion of the item or empty to indicate that no conclusion can be drawn from the children inclusion rules
     */
    Optional<InclusionResult> isIncluded(SelectionItem item);

    /**
     * Determines the inclusion of a node by recursively applying the inclusion rules of all children and itself
     * @param path The path of the node to check for inclusion
     * @return The inclusion of the node or empty to indicate that no conclusion can be drawn from the children inclusion rules
     */
    Optional<InclusionResult> isIncluded(BasicNode path);
}
