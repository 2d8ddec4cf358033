package com.jalvelio.selection;

/**
 * Items and nodes are asked separately: an item asks whether it is included, a node asks whether
 * anything below it may be included.
 */
public interface InclusionModel {
    /**
     * List the inclusion roots of the selection model.
     * @return An ordered list of all the inclusion roots.
     */
    Iterable<InclusionEntry> listInclusionRoots();

    /**
     * Returns if inclusion roots are available.
     */
    boolean hasInclusionRoots();

    /**
     * Is the given item included?
     * The items minimal state is its path, the backup code will not pass a selection state with an {@link ItemSelection} object!
     */
    InclusionResult isIncluded(SelectionItem item);

    /**
     * Does the given node have included entries below it?
     * The nodes minimal state is its path, the backup code will not pass a selection state with an {@link NodeSelection} object!
     */
    InclusionResult isIncluded(SelectionNode node);
}
