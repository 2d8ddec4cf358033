package com.jalvelio.selection;

import java.util.OptionalLong;

/**
 * Matches items by their path's last name component through the shared PathNameFilter logic.
 */
public class ItemNameFilter extends PathNameFilter<SelectionItem> implements ItemFilter {

    /**
     * Create a new filter for use in none-rules or with a temporary, unused rule id.
     */
    public ItemNameFilter(Pattern pattern) {
        // No rule id, and recursive defaults to true.
        this(OptionalLong.empty(), pattern, true);
    }

    /**
     * Create a new filter for use in none-rules or with a temporary, unused rule id.
     */
    public ItemNameFilter(Pattern pattern, boolean recursive) {
        this(OptionalLong.empty(), pattern, recursive);
    }

    /**
     * Create a new filter for use with the stored rule id.
     */
    public ItemNameFilter(OptionalLong ruleId, Pattern pattern) {
        this(ruleId, pattern, true);
    }

    /**
     * Create a new filter for use with the stored rule id.
     */
    public ItemNameFilter(OptionalLong ruleId, Pattern pattern, boolean recursive) {
        // PathNameFilter rejects a null ruleId or pattern with IllegalArgumentException.
        super(ruleId, pattern, recursive);
    }

    @Override
    public void accept(FilterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public ItemFilter ruleId(long ruleId) {
        // Returns a new filter and leaves this one unchanged; the pattern object is shared with
        // the copy.
        return new ItemNameFilter(OptionalLong.of(ruleId), getPattern(), isRecursive());
    }

    @Override
    public boolean equals(Object o) {
        // This override delegates to the superclass; equality compares the rule id, pattern and
        // recursion flag, and getClass() keeps item and node filters apart.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
