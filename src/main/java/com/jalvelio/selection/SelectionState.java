package com.jalvelio.selection;

/**
 * State for an item or node.
 */
public interface SelectionState {
    /**
     * Never null in the implementations shown.
     */
    Authority getAuthority();

    /**
     * Initially included?
     */
    InclusionResult isIncluded();
}
