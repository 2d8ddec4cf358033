/*
 * Flattens a selection tree walk into a flat list of entries, one per rule or filter met. An item
 * with a rule yields one ITEM entry, a node with a rule yields one NODE entry, and a node without
 * a rule yields one NODE entry per exclusion filter followed by one per inclusion filter. Global
 * filters and leaving a node are ignored, so entries keep no nesting beyond their path.
 */
package com.jalvelio.service.report;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.jalvelio.service.report.selection.SelectionReportModelGenerator;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class EntryFlatMapStandardSelectionVisitor implements StandardSelectionVisitor {

  /**
   * Accumulates across every visit call, so one instance collects the whole walk.
   */
  private final List<Entry> entries = Lists.newArrayList();

  /**
   * Returns the live list, not a copy, so later visits still change what a caller holds.
   */
  public List<Entry> getEntries() {
    return entries;
  }

  @Override
  public void visitGlobal(Filter exclusionFilter) {}

  @Override
  public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
    // Items without a rule add nothing.
    ruleType
        .map(
            rule ->
                new Entry(path, SelectionReportModelGenerator.RuleType.getRuleType(rule), null, EntryType.ITEM))
        .ifPresent(entries::add);
  }

  @Override
  public void visit(
      TreePath path,
      Optional<NodeRuleType> ruleType,
      Iterable<ItemNameFilter> exclusionFilters,
      Iterable<ItemNameFilter> inclusionFilters) {
    entries.addAll(mapNodeSelection(path, ruleType, exclusionFilters, inclusionFilters));
  }

  private List<Entry> mapNodeSelection(
      TreePath path,
      Optional<NodeRuleType> ruleType,
      Iterable<ItemNameFilter> exclusionFilters,
      Iterable<ItemNameFilter> inclusionFilters) {
    // A node rule takes precedence: when present, the node's filters are not recorded at all.
    return ruleType
        .map(
            rule ->
                Collections.singletonList(
                    new Entry(path, SelectionReportModelGenerator.RuleType.getRuleType(rule), null, EntryType.NODE)))
        .orElseGet(
            () -> {
              List<Entry> tempEntries = Lists.newArrayList();
              // Exclusion entries come before inclusion entries; each Iterable is copied into a
              // list so it can be streamed.
              Lists.newArrayList(exclusionFilters).stream()
                  .map(filter -> new Entry(path, SelectionReportModelGenerator.RuleType.EXCLUSION, filter, EntryType.NODE))
                  .forEach(tempEntries::add);
              Lists.newArrayList(inclusionFilters).stream()
                  .map(filter -> new Entry(path, SelectionReportModelGenerator.RuleType.INCLUSION, filter, EntryType.NODE))
                  .forEach(tempEntries::add);
              return tempEntries;
            });
  }

  @Override
  public void leaveNode() {}

  /**
   * filter is null for rule-derived entries and set only for filter-derived ones.
   */
  public static class Entry {
    private final TreePath path;
    private final SelectionReportModelGenerator.RuleType ruleType;
    private final ItemNameFilter filter;
    private final EntryType entryType;

    public Entry(TreePath path, SelectionReportModelGenerator.RuleType ruleType, ItemNameFilter filter, EntryType entryType) {
      this.path = path;
      this.ruleType = ruleType;
      this.filter = filter;
      this.entryType = entryType;
    }

    public TreePath getPath() {
      return path;
    }

    public SelectionReportModelGenerator.RuleType getRuleType() {
      return ruleType;
    }

    public ItemNameFilter getFilter() {
      return filter;
    }

    public EntryType getEntryType() {
      return entryType;
    }
  }

  public enum EntryType {
    NODE,
    ITEM
  }
}
