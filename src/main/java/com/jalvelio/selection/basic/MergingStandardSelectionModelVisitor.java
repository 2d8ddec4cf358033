/*
 * Copies the rules of a traversed selection model into an editor, keeping only one side: inclusion
 * rules or exclusion rules, as chosen by the merge type. Global filters, item rules, node filters
 * and node rules each reach the matching include or exclude call on the editor with the full path.
 * Because every call carries its own path, leaving a node needs no bookkeeping.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.FilterVisitor;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Preconditions;

import java.util.Optional;

class MergingStandardSelectionModelVisitor implements StandardSelectionVisitor {
    /**
     * Receives every copied rule; it must not be null.
     */
    private final BasicStandardSelectionEditor editor;
    /**
     * Selects which side is copied; rules of the other side are skipped silently.
     */
    private final MergeType mergeType;

    public MergingStandardSelectionModelVisitor(BasicStandardSelectionEditor editor, MergeType mergeType) {
        Preconditions.checkNotNull(editor, "editor may not be null");
        this.mergeType = mergeType;
        this.editor = editor;
    }

    @Override
    public void visitGlobal(Filter exclusionFilter) {
        // Global filters are exclusions only, so inclusion merging has nothing to copy here.
        if (mergeType.equals(MergeType.inclusions)) { return; }
        // Item name and item time filters become global item exclusions, while node name filters
        // become global node exclusions.
        exclusionFilter.accept(new FilterVisitor() {
            @Override
            public void visit(ItemNameFilter filter) {
                editor.excludeGlobalItem(filter);
            }

            @Override
            public void visit(ItemTimeFilter filter) {
                editor.excludeGlobalItem(filter);
            }

            @Override
            public void visit(NodeNameFilter filter) {
                editor.excludeGlobalNode(filter);
            }
        });
    }

    @Override
    public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
        // Item rules must be plain Inclusion or Exclusion; an empty rule or any other type fails
        // here with IllegalStateException.
        Preconditions.checkState(ruleType.isPresent() && (ruleType.get() == ItemRuleType.Exclusion || ruleType.get() == ItemRuleType.Inclusion), "rule type needs to be present and not a filter rule");
        switch (ruleType.get()) {
            case Inclusion:
                if (!mergeType.equals(MergeType.inclusions)) { return; }
                editor.includeItem(path);
                break;
            case Exclusion:
                if (!mergeType.equals(MergeType.exclusions)) { return; }
                editor.excludeItem(path);
                break;
            default:
                throw new IllegalStateException("unexpected rule type");
        }
    }

    @Override
    public void visit(TreePath path, Optional<NodeRuleType> ruleType, Iterable<ItemNameFilter> exclusionFilters, Iterable<ItemNameFilter> inclusionFilters) {
        // Filters are copied before the node rule. For example, in exclusions mode a node with two
        // exclusion filters and an Inclusion rule yields two excludeNode(path, filter) calls and
        // nothing else.
        if (mergeType.equals(MergeType.exclusions)) {
            for (ItemNameFilter exclusionFilter : exclusionFilters) {
                editor.excludeNode(path, exclusionFilter);
            }
        }
        if (mergeType.equals(MergeType.inclusions)) {
            for (ItemNameFilter inclusionFilter : inclusionFilters) {
                editor.includeNode(path, inclusionFilter);
            }
        }
        // A node carrying only filters stops here after they are copied.
        if (!ruleType.isPresent()) { return; }
        switch (ruleType.get()) {
            case Inclusion:
                if (!mergeType.equals(MergeType.inclusions)) { return; }
                editor.includeNode(path);
                break;
            case Exclusion:
                if (!mergeType.equals(MergeType.exclusions)) { return; }
                editor.excludeNode(path);
                break;
            default:
                throw new IllegalStateException("unexpected rule type");
        }
    }

    /**
     * Nothing to do, because each editor call already carries its full path.
     */
    @Override
    public void leaveNode() {
    }
}
