package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

import java.util.Optional;

/**
 * Visitor for traversing a {@link StandardSelection}.
 * Note that there currently is no visit method for item rules. This is because it requires too much effort to
 * provide traversal complying with the inverted tree exploration strategy.
 * The order for item rules would have to be normalized to play by the inverted tree rule set and then additionally
 * interleaved with any node rules thereby before (!) those maybe interleaved with descendant nodes anyway. While
 * maybe possible, this gets quite convoluted. It's easier to reuse existing filters to check if an item is included
 * for now. And to check for entire nodes just the node itself if it's included or not.
 */
public interface StandardSelectionVisitor {
    /**
     * Treats a global rule.
     * @param filter The filter to apply.
     */
    void visitGlobal(Filter filter);

    /**
     * Treats an item rule.
     * @param itemPath The path of the item.
     * @param include If present, a flag indicating whether to include the item, otherwise, clear the current rule.
     */
    void visit(TreePath itemPath, Optional<ItemRuleType> include);

    /**
     * Treats a node rule.
     * @param nodePath The path of the node.
     * @param rule If present and indicating exclusion, the node is excluded, if included, it flattens the intermediate
     * tree structure while respecting development rules, otherwise, this clears any previous node rules.
     * Note that flattening the intermediate tree structure isn't supported yet.
     * @param exclusionFilters If defined, the filters to apply to match exclusion rules in a node.
     * @param inclusionFilters If defined, the filters to apply to match inclusion rules in a node.
     */
    void visit(TreePath nodePath, Optional<NodeRuleType> rule,
               Iterable<ItemNameFilter> exclusionFilters, Iterable<ItemNameFilter> inclusionFilters);

    /**
     * Steps out of the current node.
     */
    void leaveNode();
}
