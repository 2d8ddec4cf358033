/*
 * One layer of a stored selection. Its id and optional global exclusions are plain properties,
 * while the root rule and filter refs sit in a FilteredRules object reached through delegating
 * getters and setters. Jackson reads the lists through private setters that hand the read list to
 * FilteredRules.replace, so the final lists the getters return stay the ones in use. A null id or
 * global is left out when writing.
 */
package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One stored selection layer: its id, global exclusions (null when there are none), the rule and
 * filters of the layer root, and the top-level nodes below the root.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StandardSelectionModel {
    private StandardLayerId id;
    private GlobalSelectionModel global;
    /**
     * Holder of the root rule and both filter lists; it takes part in this layer's equality and
     * hash.
     */
    private final FilteredRules rules = new FilteredRules();
    /**
     * Only nodes, never items, can sit directly below the layer root.
     */
    private final List<SelectionNode> nodes = new ArrayList<>();

    public StandardLayerId getId() {
        return id;
    }

    public void setId(StandardLayerId id) {
        this.id = id;
    }

    public GlobalSelectionModel getGlobal() {
        return global;
    }

    public void setGlobal(GlobalSelectionModel global) {
        this.global = global;
    }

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

    public List<SelectionNode> getNodes() {
        return nodes;
    }

    @JsonProperty("nodes")
    private void setNodes(List<SelectionNode> nodes) {
        FilteredRules.replace(this.nodes, nodes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StandardSelectionModel that = (StandardSelectionModel) o;
        // Layers compare by id, global (null equals null), root rules and the top-level nodes in
        // order; the hash uses the same four parts, so equal layers hash alike.
        return id == that.id && Objects.equals(global, that.global) && rules.equals(that.rules) && nodes.equals(that.nodes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, global, rules, nodes);
    }
}
