/*
 * Builds tree paths for the Exchange view through the injected TreePathFactory. A server path has
 * one segment, the server name. A mailbox database path has two, the server name and then the
 * database id.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExchangeTreePathUtil {
    private final TreePathFactory treePathFactory;

    @Autowired
    public ExchangeTreePathUtil(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }

    public TreePath getExchangeServerPath(String serverName) {
        return treePathFactory.create(new String[]{serverName});
    }

    public TreePath getExchangeMailboxDatabasePath(String serverName, String databaseId) {
        return treePathFactory.create(new String[]{serverName, databaseId});
    }
}
