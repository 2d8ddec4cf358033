/*
 * Replays a stored selection tree into a StandardSelectionEditor. Each item or node element is
 * resolved to a tree path under the current parent, and its rule is applied through the editor. A
 * node's stored filter references are turned into filters by the FilterLoader. The node then
 * descends into its children with a new visitor whose parent is the node's own path, so paths grow
 * one name per level.
 */
package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.schema.ItemNameFilterRef;
import com.jalvelio.selection.schema.SelectionElement;
import com.jalvelio.selection.schema.SelectionElementVisitor;
import com.jalvelio.selection.schema.SelectionItem;
import com.jalvelio.selection.schema.SelectionNode;

import java.util.function.Function;

class LoadStandardSelectionElementVisitor implements SelectionElementVisitor {
    private final FilterLoader filterLoader;
    private final StandardSelectionEditor editor;
    private final TreePath parentPath;
    private final Function<TreePath, TreePath> renameFunction;

    LoadStandardSelectionElementVisitor(FilterLoader filterLoader, TreePath parentPath, StandardSelectionEditor editor, Function<TreePath, TreePath> renameFunction) {
        this.filterLoader = filterLoader;
        this.parentPath = parentPath;
        this.editor = editor;
        this.renameFunction = renameFunction;
    }

    /**
     * A null name makes the element address the parent path itself rather than a child of it.
     * Either way the result goes through the rename function before the editor sees it.
     */
    private TreePath getEntryPath(String name) {
        if (name == null) {
            return this.renameFunction.apply(this.parentPath);
        }
        return this.renameFunction.apply(this.parentPath.append(name));
    }

    @Override
    public void visit(SelectionItem item) {
        TreePath path = getEntryPath(item.getName());

        switch (item.getRule()) {
            case INCLUSION:
                this.editor.includeItem(path);
                break;
            case EXCLUSION:
                this.editor.excludeItem(path);
                break;
            default:
                throw new IllegalStateException("unknown item rule type: " + item.getRule());
        }
    }

    @Override
    public void visit(SelectionNode node) {
        TreePath path = getEntryPath(node.getName());

        switch (node.getRule()) {
            case INCLUSION:
                this.editor.includeNode(path);
                break;
            case EXCLUSION:
                this.editor.excludeNode(path);
                break;
            case EXCLUDE_CONTENTS:
                this.editor.excludeContents(path);
                break;
            // INHERITED nodes set no rule of their own but still carry filters and children, which
            // are handled below.
            case INHERITED:
                break;
            default:
                throw new IllegalStateException("unknown node rule type: " + node.getRule());
        }

        // Filter lists may be null in stored data, so they are checked. getChildren below is
        // iterated without a check, so it must not be null. Exclusion filters are applied before
        // inclusion filters, each in stored order.
        if (node.getExclusionFilters() != null) {
            for (ItemNameFilterRef filterRef : node.getExclusionFilters()) {
                this.editor.excludeNode(path, this.filterLoader.load(filterRef));
            }
        }
        if (node.getInclusionFilters() != null) {
            for (ItemNameFilterRef filterRef : node.getInclusionFilters()) {
                this.editor.includeNode(path, this.filterLoader.load(filterRef));
            }
        }

        // The child visitor receives the renamed path as its parent. Deeper levels therefore
        // append names to a path whose earlier levels were already renamed.
        LoadStandardSelectionElementVisitor childLoader = new LoadStandardSelectionElementVisitor(this.filterLoader, path, this.editor, this.renameFunction);
        for (SelectionElement element : node.getChildren()) {
            element.accept(childLoader);
        }
    }
}
