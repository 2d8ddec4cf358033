/*
 * Receives one callback per item, node, item-link or node-link path, and per failure of each, as
 * RestoreExecutionAccumulator counts the event.
 */
package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;

public interface RestoreExecutionTracker {

    void item(TreePath path);

    void node(TreePath path);

    void itemLink(TreePath path);

    void nodeLink(TreePath path);

    void itemError(TreePath path);

    void nodeError(TreePath path);

    void itemLinkError(TreePath path);

    void nodeLinkError(TreePath path);

}
