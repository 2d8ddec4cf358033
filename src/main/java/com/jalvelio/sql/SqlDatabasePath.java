/*
 * Addresses a database by its parent instance path plus its own tree path, and converts it to a
 * display string, a selection path and a VSS path. Equality and hashing use only the tree path,
 * not the instance path.
 */
package com.jalvelio.sql;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.Objects;

public class SqlDatabasePath implements SqlPath {

    private final SqlInstancePath instancePath;
    private final TreePath path;

    public SqlDatabasePath(SqlInstancePath instancePath, TreePath path) {
        this.instancePath = instancePath;
        this.path = path;
    }

    public SqlServerPath getServerPath() {
        return instancePath.getServerPath();
    }

    public SqlInstancePath getInstancePath() {
        return instancePath;
    }

    public String getName() {
        return path.getName();
    }

    public String getDisplayPath() {
        // Joins the instance display path and the database name with the platform file separator;
        // for example "srv\inst" and "sales" give "srv\inst\sales" on Windows.
        return Joiner.on(File.separatorChar).join(instancePath.getDisplayPath(), getName());
    }

    @Override
    public TreePath toSelectionPath() {
        return path;
    }

    @Override
    public TreePath toVssPath() {
        // The VSS path is built from the instance's VSS path plus the name, not from the stored
        // selection path.
        return instancePath.toVssPath().append(getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SqlDatabasePath that = (SqlDatabasePath) o;
        return path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }

    @Override
    public void accept(SqlPath.Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "SqlDatabasePath{" +
                "path=" + path +
                '}';
    }
}
