package com.jalvelio.selection;

import java.util.OptionalLong;

/**
 * Matches nodes by the last name component of their path; equality is inherited, and getClass()
 * keeps it apart from ItemNameFilter.
 */
public class NodeNameFilter extends PathNameFilter<SelectionNode> implements NodeFilter {

    /**
     * Create a new filter for use in none-rules or with a temporary, unused rule id.
     */
    public NodeNameFilter(Pattern pattern) {
        // No rule id, and recursive defaults to true.
        this(OptionalLong.empty(), pattern, true);
    }

    /**
     * Create a new filter for use in none-rules or with a temporary, unused rule id.
     */
    public NodeNameFilter(Pattern pattern, boolean recursive) {
        this(OptionalLong.empty(), pattern, recursive);
    }

    /**
     * Create a new filter for use with the stored rule id.
     */
    public NodeNameFilter(OptionalLong ruleId, Pattern pattern) {
        this(ruleId, pattern, true);
    }

    /**
     * Create a new filter for use with the stored rule id.
     */
    public NodeNameFilter(OptionalLong ruleId, Pattern pattern, boolean recursive) {
        super(ruleId, pattern, recursive);
    }

    @Override
    public void accept(FilterVisitor visitor) {
        visitor.visit(this);
    }
}
