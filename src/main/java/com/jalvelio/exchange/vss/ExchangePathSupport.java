/*
 * Converts between the Exchange writer's VSS component tree paths and domain paths for servers and
 * databases. The constructor fixes three prefixes: the writer root named by the class id string,
 * the active branch two levels below it, and the passive "Replica" branch under that. Component
 * metadata becomes a tree path through ComponentPathSupport and is then sorted by prefix and depth
 * into an active or passive database full path. Otherwise it is rejected.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangePath;
import com.jalvelio.exchange.model.ExchangeServerPath;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class ExchangePathSupport {

    private final TreePathFactory treePathFactory;
    private final TreePath writerPath;
    private final TreePath activePath;
    private final TreePath passivePath;

    public ExchangePathSupport(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
        // Element counts: writer path 1, active path 3, passive path 4.
        this.writerPath = treePathFactory.create(ExchangeVssToolkit.WRITER_CLASS_ID.toString());
        this.activePath = writerPath
                .append("Microsoft Exchange Server")
                .append("Microsoft Information Store");
        this.passivePath = activePath.append("Replica");
    }

    public TreePath getVssActivePath() {
        return activePath;
    }

    public TreePath getVssPassivePath() {
        return passivePath;
    }

    /**
     * One element is a server, and two elements are a database whose server is the root. Example:
     * [SRV1, DB1] gives database DB1 on server SRV1. Other lengths throw.
     */
    public ExchangePath parseDomainPath(TreePath path) {
        int count = path.getElementCount();
        switch (count) {
            case 1:
                return new ExchangeServerPath(this, path);
            case 2:
                return new ExchangeMailboxDatabasePath(
                        this,
                        new ExchangeServerPath(this, path.getRoot()),
                        path);
            default:
                throw new IllegalStateException("invalid number of elements to describe exchange domain path");
        }
    }

    public TreePath getSelectionRoot() {
        return treePathFactory.create();
    }


    public ExchangeServerPath getServerPath(String serverName) {
        return new ExchangeServerPath(
                this,
                treePathFactory.create(serverName)
        );
    }

    public Optional<ExchangeMailboxDatabaseFullPath> getMailboxDatabaseFullPath(VssWriterMetadataComponent component) {
        // Throws IllegalStateException, not an empty result, when the logical path is missing.
        Preconditions.checkState(component.getLogicalPath().isPresent(),
                "exchange component logical path required");
        ComponentPathSupport componentPathSupport = new ComponentPathSupport(treePathFactory);
        TreePath componentPath = componentPathSupport.getComponentPath(writerPath, component);
        return getMailboxDatabaseFullPath(componentPath);
    }

    Optional<ExchangeMailboxDatabaseFullPath> getMailboxDatabaseFullPath(TreePath componentPath) {
        // Paths outside the Exchange writer are not databases.
        if (!componentPath.startsWith(writerPath))
            return Optional.empty();

        int elementCount = componentPath.getElementCount();
        // Passive has to be tested first because passive paths also start with the active prefix.
        // A passive database path with six elements would otherwise hit the active branch and
        // resolve to empty.
        if (componentPath.startsWith(passivePath)) {
            // Passive: prefix (4) plus server (5) plus database (6). Seven elements means a
            // component below a database and is skipped.
            if (elementCount == 6) {
                return Optional.of(createMailboxDatabaseFullPath(componentPath, false));
            } else if (elementCount == 7) {
                return Optional.empty();
            }
        } else if (componentPath.startsWith(activePath)) {
            // Active: prefix (3) plus server (4) plus database (5). Six elements is a
            // sub-component and is skipped.
            if (elementCount == 5) {
                return Optional.of(createMailboxDatabaseFullPath(componentPath, true));
            } else if (elementCount == 6) {
                return Optional.empty();
            }
        }
        // Any other depth throws. Example: the three-element active path itself, or a four-element
        // path naming only a server.
        throw new IllegalStateException("unsupported component path encountered: " +
                componentPath.getFullPath(Joiner.on("\\")));
    }

    private ExchangeMailboxDatabaseFullPath createMailboxDatabaseFullPath(TreePath componentPath, boolean active) {
        // The depth checks guarantee a parent exists. The parent's name is the server and the
        // path's own name is the database.
        ExchangeServerPath serverPath = getServerPath(componentPath.getParent().get().getName());
        ExchangeMailboxDatabasePath databasePath = serverPath.append(componentPath.getName());
        return new ExchangeMailboxDatabaseFullPath(databasePath, active);
    }
}
