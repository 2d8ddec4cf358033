package com.jalvelio.sql;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Objects;

/**
 * Path of a sql server instance.  An empty name denotes the default instance.
 */
public class SqlInstancePath implements SqlPath {
  private final SqlServerPath serverPath;
  private final TreePath path;

  SqlInstancePath(SqlServerPath serverPath, TreePath path) {
    this.serverPath = serverPath;
    this.path = path;
  }

  public SqlServerPath getServerPath() {
    return serverPath;
  }

  /**
   * The local name of the item without regard to the path.
   */
  public String getName () {
    return path.getName();
  }

  /**
   * A null or empty name means the default instance.
   */
  public boolean isDefault() {
    return Strings.isNullOrEmpty(getName());
  }

  @Override

  public String getDisplayPath () {
    // For the default instance, the display path is just the server name
    return isDefault() ? serverPath.getName() :
        Joiner.on(File.separatorChar).join(serverPath.getName(), getName());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SqlInstancePath that = (SqlInstancePath) o;
    // Equality and hash use only the selection path. The server path is assumed to follow from it.
    return path.equals(that.path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path);
  }

  @Override
  public void accept(Visitor visitor) {
    visitor.visit(this);
  }

  @Override
  public TreePath toSelectionPath() {
    return path;
  }

  @Override
  public TreePath toVssPath() {
    // The default instance adds no path element, so its VSS path is the same as its server's.
    return isDefault() ? getServerPath().toVssPath() : getServerPath().toVssPath().append(getName());
  }

    /**
     * The database path is the instance selection path plus the database name.
     */
    public SqlDatabasePath databaseNamed(String name) {
      return new SqlDatabasePath(this, this.path.append(name));
    }

    @Override
    public String toString() {
        return "SqlInstancePath{" +
                "path=" + path +
                '}';
    }
}
