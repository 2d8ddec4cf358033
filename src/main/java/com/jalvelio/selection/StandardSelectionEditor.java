package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

/**
 * Defines a type that allows to modify a {@link StandardSelection}.
 */
public interface StandardSelectionEditor {
    /**
     * Includes the specified item.
     * @param path The path of the item.
     */
    void includeItem(TreePath path);

    /**
     * Excludes the specified item.
     * @param path The path of the item.
     */
    void excludeItem(TreePath path);

    /**
     * Removes the specified item.
     * <p>This only removes the particular inclusion or exclusion rule for the specified item if one exists but not
     * any inherited rules.
     * This method will only be relevant if another inclusion or exclusion rule was explicitly set which has not been
     * removed yet.</p>
     * <p>Note: take in mind that this also just removes item-specific inclusion/exclusion rules but not global ones.
     * To reset the inclusion state for an item completely you will in addition no longer want any global inclusion or
     * exclusion rule which affects it.</p>
     * @param path The path of the item.
     */
    void removeItem(TreePath path);

    /**
     * Includes the specified node.
     * <p>This rule is inherited by all items within the node and its descendants.</p>
     * @param path The path of the node.
     */
    void includeNode(TreePath path);

    /**
     * Excludes the specified node.
     * <p>This rule is inherited by all items within the node and its descendants.</p>
     * @param path The path of the node.
     */
    void excludeNode(TreePath path);

    /**
     * Excludes the contents of the specified node.
     * <p>The rule applies to all items within the node and its descendants but not to the node itself.</p>
     * <p>While the node itself is excluded, this rule has not affect on sub-nodes that are selectively included.</p>
     * @param path The path of the node.
     */
    void excludeContents(TreePath path);

    /**
     * Removes a node rule.
     * <p>This only removes the particular inclusion or exclusion rule for the specified node if one exists but not
     * any inherited rules.
     * This method will only be relevant if another inclusion or exclusion rule was explicitly set which has not been
     * removed yet.</p>
     * <p>Note: take in mind that this also just removes node-specific inclusion/exclusion rules but not global ones.
     * To reset the inclusion state for a node completely you will in addition no longer want any global inclusion or
     * exclusion rule which affects it.</p>
     * @param path The path of the node.
     */
    void removeNode(TreePath path);

    /**
     * Includes contents of the specified node which pass a specific filter.
     * <p>The rule applies to all items within the node and its descendants</p>
     * @param path The path of the node.
     * @param filter The filter to apply.
     */
    void includeNode(TreePath path, ItemNameFilter filter);

    /**
     * Excludes contents of the specified node which pass a specific filter.
     * <p>The rule applies to all items within the node and its descendants</p>
     * @param path The path of the node.
     * @param filter The filter to apply.
     */
    void excludeNode(TreePath path, ItemNameFilter filter);

    /**
     * Removes an inclusion/exclusion rule for items and/or sub-nodes linked an item filter from the specified node.
     * @param path The path of the node.
     * @param filter A filter that has to match the previously applied inclusion/exclusion rule (link filter).
     */
    void removeNode(TreePath path, ItemFilter filter);

    /**
     * Clears all rules for a node.
     * @param path The path of the node.
     */
    void clearNode(TreePath path);

    /**
     * Clears all local rules for items or nodes.
     */
    void clearLocal();

    /**
     * Excludes all items that pass the specified global filter.
     * @param filter The name based filter to apply.
     */
    void excludeGlobalItem(ItemNameFilter filter);

    /**
     * Excludes all items that pass the specified global filter.
     * @param filter The time based filter to apply.
     */
    void excludeGlobalItem(ItemTimeFilter filter);

    /**
     * Clears all global items included or excluded by the specified item filter.
     * @param filter The filter for matching the item rules to clear.
     */
    void removeGlobalItem(ItemFilter filter);

    /**
     * Excludes all nodes whose names pass the specified global filter.
     * @param filter The name based filter to apply.
     */
    void excludeGlobalNode(NodeNameFilter filter);

    /**
     * Clears all global nodes included or excluded by the specified node filter.
     * @param filter The filter for matching the node rules to clear.
     */
    void removeGlobalNode(NodeFilter filter);

    /**
     * Clears all global rules in this selection.
     */
    void clearGlobal();

    /**
     * Replaces the item filter with the specified link ID by the specified item filter.
     * <p>All item rules tied to the one filter also become the rules for the new filter.</p>
     * <p>This also copies the filter category.</p>
     * <p>In theory you can also replace older filter types by newer ones or the other way around.
     * Though, we can't guarantee for now that this will remain working as item filters evolve.</p>
     * @param linkId The identifier linking the rules to the filters to be replaced.
     * @param filter The new item filter.
     */
    void replaceFilter(long linkId, ItemFilter filter);

    /**
     * Removes the item filter of a link including all rules tied to this filter.
     * <p>This is effectively two operations: Removing all rules related to the filter and also removing the filter.
     * However, it's much more compact to represent it as a single operation and it's generally what you want anyway.
     * Only do this if you really never want to apply the filter again. Filters managed typically are meant to stay
     * even if all rules applying them are removed. This typically also allows to later just restore the entire
     * state under the identifier linking the rules to the filter.</p>
     * @param linkId The identifier of all rules and filters to remove.
     */
    void removeFilter(long linkId);

    /**
     * Builds the selection.
     * @return The built {@link StandardSelection} of this editor.
     */
    StandardSelection build();
}
