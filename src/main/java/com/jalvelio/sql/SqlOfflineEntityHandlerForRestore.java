/*
 * Reports offline SQL entities found during a restore as issues appended to the caller's list. An
 * offline writer is fatal, an offline server or instance is a warning naming it, and an offline
 * database adds nothing.
 */
package com.jalvelio.sql;

import com.jalvelio.common.issue.Issue;

import java.util.List;

class SqlOfflineEntityHandlerForRestore implements SqlOfflineEntityHandler {
	private final List<Issue> issues;

	SqlOfflineEntityHandlerForRestore(final List<Issue> issues)
	{
		this.issues = issues;
	}

	@Override
	public void offlineWriter(final Iterable<SqlDatabasePath> databases)
	{
		// Raised once whatever databases are passed, even an empty list.
		issues.add(Issue.fatal("sql.the.server.vss.writer.is.offline"));
	}

	@Override
	public void offlineServer(final SqlServerPath serverPath, final Iterable<SqlDatabasePath> databases)
	{
		issues.add(Issue.warning("sql.the.selected.server.0.is.offline.during.restore", serverPath.getName()));
	}

	@Override
	public void offlineInstance(final SqlInstancePath instancePath, final Iterable<SqlDatabasePath> databases)
	{
		issues.add(Issue.warning("sql.the.selected.instance.0.is.offline.during.restore", instancePath.getDisplayPath()));
	}

	@Override
	public void offlineDatabase(final SqlDatabasePath databasePath)
	{
	}
}
