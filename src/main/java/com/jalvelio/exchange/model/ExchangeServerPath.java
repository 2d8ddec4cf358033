/*
 * Path of an Exchange server, wrapping a TreePath that serves both as the selection node key and
 * as the prefix under which its mailbox database paths are built and checked.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.selection.SelectionNode;

public class ExchangeServerPath implements ExchangePath {
    private final ExchangePathSupport pathSupport;
    private final TreePath treePath;

    public ExchangeServerPath( ExchangePathSupport pathSupport, final TreePath treePath ) {
        this.pathSupport = pathSupport;
        this.treePath = treePath;
    }

    public SelectionNode toSelectionNode() {
        return new SelectionNode(treePath);
    }

    @Override
    public TreePath toSelectionPath() {
        return treePath;
    }

    /**
     * Delegates to TreePath ancestry; ExchangeServer relies on this to reject databases filed
     * under another server.
     */
    public boolean isAncestorOf( ExchangeMailboxDatabasePath path ) {
        return treePath.isAncestorOf(path.toSelectionPath());
    }

    public String getName() {
        return treePath.getName();
    }

    /**
     * Builds the child database path, passing this server path and the shared path support along
     * with the extended tree path.
     */
    public ExchangeMailboxDatabasePath append( String mailboxDatabaseId ) {
        return new ExchangeMailboxDatabasePath(pathSupport, this, treePath.append(mailboxDatabaseId));
    }

    public String toDisplayPath() {
        return treePath.getDisplayPath("/");
    }

    @Override
    public void accept( final ExchangePathVisitor visitor ) {
        visitor.visit(this);
    }

    @Override
    public boolean equals( final Object o ) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExchangeServerPath that = (ExchangeServerPath) o;

        // Equality and hash use only the tree path; pathSupport is ignored.
        return treePath.equals(that.treePath);
    }

    @Override
    public int hashCode() {
        return treePath.hashCode();
    }
}
