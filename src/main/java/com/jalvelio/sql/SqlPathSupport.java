/*
 * Builds and converts SQL path objects from TreePaths made by the injected factory. Logical paths
 * are read as server, then instance, then database name. A database path is built by first
 * deriving its instance path, which in turn derives its server path from the root. VSS component
 * paths are cut back to logical form with getLogicalPathFromSqlPath before the same instance
 * conversion, and the database is then named after the last element.
 */
package com.jalvelio.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlPathSupport {

    private final TreePathFactory treePathFactory;

    @Autowired
    public SqlPathSupport(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }

    /**
     * Writer class id, server name, instance name: the VSS path a named instance occupies,
     * compared against database component paths in the conflict check.
     */
    TreePath getVssInstanceLogicalPath(final Server server, final Instance instance) {
        return treePathFactory.create(
            SqlInfo.SQL_WRITER_CLASS_ID.toString(), server.getName(), instance.getName());
    }

    public TreePath parseLogicalPath(final String logicalPath) {
        return treePathFactory.parse(logicalPath);
    }

    public SqlServerPath getServerPathFromLogicalPath(final TreePath logicalPath) {
        Preconditions.checkNotNull(logicalPath, "logicalPath");
        return new SqlServerPath(
            logicalPath.getRoot()
        );
    }

    public SqlInstancePath getInstancePathFromLogicalPath(final TreePath logicalPath) {
        Preconditions.checkNotNull(logicalPath, "logicalPath");
        final SqlServerPath serverPath = getServerPathFromLogicalPath(logicalPath);
        // Below two elements an empty-string element is appended rather than using the path
        // unchanged.
        if (logicalPath.getElementCount() < 2)
            return new SqlInstancePath(serverPath, logicalPath.append(""));
        else
            return new SqlInstancePath(serverPath, logicalPath);
    }

    public SqlDatabasePath getDatabasePathFromLogicalPath(final TreePath logicalPath) {
        Preconditions.checkNotNull(logicalPath, "logicalPath");
        // The instance comes from subPath(0, 2) of the logical path and the database from the name
        // of its last element only.
        final SqlInstancePath instancePath = getInstancePathFromLogicalPath(logicalPath.subPath(0, 2));
        return new SqlDatabasePath(instancePath, treePathFactory.create(logicalPath.getName()));
    }

    private TreePath getLogicalPathFromSqlPath(TreePath sqlPath) {
        // Exactly three elements use subPath(1, 2); every other count uses subPath(1, 3).
        return sqlPath.getElementCount() == 3 ?
                sqlPath.subPath(1, 2) :
                sqlPath.subPath(1, 3);
    }

    public TreePath getSelectionRoot() {
        return treePathFactory.create();
    }

    public TreePath getHostServerPath(String hostName) {
        return treePathFactory.create(hostName);
    }

    public SqlServerPath getServerPath(String serverName) {
        return new SqlServerPath(treePathFactory.parse(serverName));
    }

    SqlDatabasePath getDatabasePathFromVssComponentPath(final TreePath vssPath) {
        final TreePath logicalPath = getLogicalPathFromSqlPath(vssPath);
        final SqlInstancePath path = getInstancePathFromLogicalPath(logicalPath);
        return path.databaseNamed(vssPath.getName());
    }

    public SqlPath toDomainPath(TreePath path) {
        // Element count selects the kind: for a two-element path A/B the server is parsed from the
        // name A and the instance is named B. Three elements add a database named after the last
        // element, and any other count, zero included, throws.
        switch (path.getElementCount()) {
            case 1:
                return getServerPath(path.getName());

            case 2:
                return getServerPath(path.getRoot().getName())
                        .instanceNamed(path.skip(1).getRoot().getName());

            case 3:
                return getServerPath(path.getRoot().getName())
                        .instanceNamed(path.skip(1).getRoot().getName())
                        .databaseNamed(path.getName());

            default:
                throw new IllegalStateException("Invalid number of elements to describe domain object");
        }
    }
}
