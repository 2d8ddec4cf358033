package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

/**
 * An inclusion entry is either an item or a node, and the three accept overloads let callers get
 * no result, a boolean or an int.
 */
public interface InclusionEntry {
    /**
     * The corresponding {@link TreePath} representing the inclusion entry.
     */
    TreePath getPath();

    /**
     * Accept a visitor for executing the correct action.
     */
    void accept(InclusionEntryVisitor visitor);

    /**
     * Accept a boolean visitor.
     */
    boolean accept(InclusionEntryBooleanResultVisitor visitor);

    /**
     * Accept an integer visitor.
     */
    int accept(InclusionEntryIntegerResultVisitor visitor);
}
