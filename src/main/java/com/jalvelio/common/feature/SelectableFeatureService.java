package com.jalvelio.common.feature;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.OptionalLong;

/**
 * A feature whose backup selection is edited node by node (include, exclude, remove) and item by
 * item. A node rule may be limited to one filter (e.g. a computer) by its id; an empty id applies
 * it without a filter.
 */
public interface SelectableFeatureService {

    /**
     * Separate from Feature.isSupported, because this interface does not extend Feature.
     */
    boolean isSupported();

    /**
     * @return Whether the feature is turned on in its own model.
     */
    boolean isEnabled();

    /**
     * An empty filterId applies the rule with no filter.
     */
    void includeNode(TreePath path, OptionalLong filterId) throws IOException;

    void excludeNode(TreePath path, OptionalLong filterId) throws IOException;

    /**
     * Removes the rule set on the node itself, leaving rules of its ancestors and descendants.
     */
    void removeNode(TreePath path, OptionalLong filterId) throws IOException;

    /**
     * Removes the rules of the node and of everything below it.
     */
    void clearNode(TreePath path) throws IOException;

    /**
     * Removes every rule of the selection.
     */
    void clear() throws IOException;

    /**
     * Item rules take no filter id, unlike node rules.
     */
    void includeItem(TreePath path) throws IOException;

    void excludeItem(TreePath path) throws IOException;

    void removeItem(TreePath path) throws IOException;

    /**
     * @return The feature's model with what the given VSS tree holds merged in; only features made
     * of VSS writers have one.
     */
    default Object getModel(VssTreeModel vssTreeModel) {
        // Features not made of VSS writers keep this default and throw on every call.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " reads no VSS tree");
    }

}
