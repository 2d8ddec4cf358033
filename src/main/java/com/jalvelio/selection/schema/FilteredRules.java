/*
 * Holds the rule and two ordered lists of name filter refs for one stored node or layer root. The
 * getters hand out the live lists, which callers change in place. replace lets owning classes swap
 * list contents without replacing the final fields. Equality compares the rule and both lists in
 * order.
 */
package com.jalvelio.selection.schema;


import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The rule and name filters that a stored node and a stored layer root both carry. The rule
 * defaults to INHERITED; the filter lists are live.
 */
final class FilteredRules {
    private SelectionNodeRuleType rule = SelectionNodeRuleType.INHERITED;
    private final List<ItemNameFilterRef> inclusionFilters = new ArrayList<>();
    private final List<ItemNameFilterRef> exclusionFilters = new ArrayList<>();

    SelectionNodeRuleType getRule() {
        return rule;
    }

    void setRule(SelectionNodeRuleType rule) {
        // Null is mapped to INHERITED, so getRule never returns null.
        this.rule = rule == null ? SelectionNodeRuleType.INHERITED : rule;
    }

    List<ItemNameFilterRef> getInclusionFilters() {
        return inclusionFilters;
    }

    List<ItemNameFilterRef> getExclusionFilters() {
        return exclusionFilters;
    }

    /**
     * Clears first, so a null values list leaves target empty. values must not be target itself,
     * because the list would be cleared before it is copied.
     */
    static <T> void replace(List<T> target, List<T> values) {
        target.clear();
        if (values != null) {
            target.addAll(values);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilteredRules that = (FilteredRules) o;
        return rule == that.rule && inclusionFilters.equals(that.inclusionFilters) && exclusionFilters.equals(that.exclusionFilters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rule, inclusionFilters, exclusionFilters);
    }
}
