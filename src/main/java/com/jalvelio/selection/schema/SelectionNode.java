/*
 * An inner node of the selection tree: its rule and its inclusion and exclusion filter refs live
 * in one FilteredRules object, and its children may be items or further nodes. The public getters
 * return the live lists. Jackson fills them through the private setters, which pass the read list
 * to FilteredRules.replace; since the fields are final, the list objects handed out by the getters
 * stay the ones in use.
 */
package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored rule of one node, its name filters and its child elements.
 */
public class SelectionNode extends SelectionElement {
    private final FilteredRules rules = new FilteredRules();
    private final List<SelectionElement> children = new ArrayList<>();

    public SelectionNodeRuleType getRule() {
        return rules.getRule();
    }

    public void setRule(SelectionNodeRuleType rule) {
        rules.setRule(rule);
    }

    public List<ItemNameFilterRef> getInclusionFilters() {
        return rules.getInclusionFilters();
    }

    @JsonProperty("inclusionFilters")
    private void setInclusionFilters(List<ItemNameFilterRef> filters) {
        FilteredRules.replace(rules.getInclusionFilters(), filters);
    }

    public List<ItemNameFilterRef> getExclusionFilters() {
        return rules.getExclusionFilters();
    }

    @JsonProperty("exclusionFilters")
    private void setExclusionFilters(List<ItemNameFilterRef> filters) {
        FilteredRules.replace(rules.getExclusionFilters(), filters);
    }

    public List<SelectionElement> getChildren() {
        return children;
    }

    @JsonProperty("children")
    private void setChildren(List<SelectionElement> children) {
        FilteredRules.replace(this.children, children);
    }

    @Override
    public void accept(SelectionElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        // Equal when name and class match (super), the FilteredRules are equal and the children
        // are equal pairwise in the same order; the hash combines the same three parts, so equal
        // nodes hash alike.
        return super.equals(o) && rules.equals(((SelectionNode) o).rules) && children.equals(((SelectionNode) o).children);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + rules.hashCode()) + children.hashCode();
    }
}
