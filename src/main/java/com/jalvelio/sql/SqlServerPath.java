/*
 * Server path wrapping one TreePath whose root is the host and whose second element, when present,
 * is the server name. The selection path is the wrapped path itself, and the VSS path prefixes it
 * with the SQL writer class id. Equality and hashing depend on the path alone.
 */
package com.jalvelio.sql;

import com.jalvelio.common.treepath.TreePath;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

public class SqlServerPath implements SqlPath {
	private final TreePath path;

	public SqlServerPath(final TreePath path)
	{
		this.path = path;
	}

	public String getName()
	{
		// Elements are joined with File.separator, the same form the restore code builds when it
		// rewrites a host.
		return path.getFullPath(File.separator);
	}

	public String getDisplayPath()
	{
		return path.getDisplayPath(File.separator);
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final SqlServerPath that = (SqlServerPath) o;
		return path.equals(that.path);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(path);
	}

	@Override
	public void accept(final Visitor visitor)
	{
		visitor.visit(this);
	}

	@Override
	public TreePath toVssPath()
	{
		return path.prepend(SqlInfo.SQL_WRITER_CLASS_ID.toString());
	}

	@Override
	public TreePath toSelectionPath()
	{
		return path;
	}

	public SqlInstancePath instanceNamed(final String name)
	{
		return new SqlInstancePath(this, path.append(name));
	}

	public TreePath getHostName()
	{
		return path.getRoot();
	}

	public Optional<TreePath> getServerName()
	{
		// Only a path of exactly two elements has a server name; one element, or three or more,
		// gives empty.
		if (path.getElementCount() != 2)
		{
			return Optional.empty();
		}

		return Optional.of(path.skip(1));
	}

	@Override
	public String toString() {
		return "SqlServerPath{" +
				"path=" + path +
				'}';
	}
}
