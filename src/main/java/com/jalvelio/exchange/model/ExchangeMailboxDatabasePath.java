/*
 * Identifies a mailbox database by its tree path, and also holds its server path and the support
 * object that supplies the VSS roots. The same tree path is turned into selection paths, VSS paths
 * and slash-separated display paths, and the object dispatches itself to visitors. Equality and
 * hash use only the tree path.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.exchange.vss.ExchangePathSupport;

public class ExchangeMailboxDatabasePath implements ExchangePath {

    private final ExchangePathSupport pathSupport;
    private final ExchangeServerPath serverPath;
    private final TreePath treePath;

    public ExchangeMailboxDatabasePath(ExchangePathSupport pathSupport, ExchangeServerPath serverPath, TreePath treePath) {
        this.pathSupport = pathSupport;
        this.serverPath = serverPath;
        this.treePath = treePath;
    }

    public ExchangeServerPath getServerPath() {
        return serverPath;
    }

    @Override
    public TreePath toSelectionPath() {
        return treePath;
    }

    public String getName() {
        return treePath.getName();
    }

    /**
     * Example: active true appends the tree path to the VSS active root, false appends it to the
     * passive root.
     */
    public TreePath getVssPath(boolean active) {
        if (active) {
            return pathSupport.getVssActivePath().append(treePath);
        } else {
            return pathSupport.getVssPassivePath().append(treePath);
        }
    }

    @Override
    public void accept(ExchangePathVisitor visitor) {
        // Calls the visitor's database overload.
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExchangeMailboxDatabasePath that = (ExchangeMailboxDatabasePath) o;

        return treePath.equals(that.treePath);
    }

    @Override
    public int hashCode() {
        return treePath.hashCode();
    }

    public String toDisplayPath() {
        return treePath.getDisplayPath("/");
    }

}
