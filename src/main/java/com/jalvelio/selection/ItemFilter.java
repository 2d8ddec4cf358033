package com.jalvelio.selection;

/**
 * Item filters add recursion and a way to copy a filter with a new rule id.
 */
public interface ItemFilter extends Filter<SelectionItem> {

    @Override
    boolean match(SelectionItem item);

    /**
     * Recursive is the default in the filter constructors that do not take the flag.
     */
    boolean isRecursive();

    /**
     * Convenience method to allow implementations to create new filters with a rule ID without the need to know
     * all the attributes of the filter.
     */
    ItemFilter ruleId(long ruleId);
}
