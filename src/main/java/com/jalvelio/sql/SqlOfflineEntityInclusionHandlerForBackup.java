/*
 * Records, for each database that is offline during a backup, which selection model its component
 * should carry. The result goes into a map owned by the caller and keyed by the database's VSS
 * path. Writer, server and instance outages are all broken down into per-database calls to
 * offlineDatabase. The retention policy is asked first; if it keeps the database, the selection
 * from that database's last online backup in the previous backup model is reused. Anything not
 * found falls back to an empty model, and a later call for the same path overwrites the earlier
 * entry.
 */
package com.jalvelio.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Map;
import java.util.Optional;

class SqlOfflineEntityInclusionHandlerForBackup implements SqlOfflineEntityHandler {
	private final SqlOfflineRetentionPolicy retentionPolicy;
	private final Optional<SqlModel> lastBackupModel;
	private final Map<TreePath, InclusionModel> offlineModels;

	SqlOfflineEntityInclusionHandlerForBackup(final SqlOfflineRetentionPolicy retentionPolicy,
											  final Optional<SqlModel> lastBackupModel,
											  final Map<TreePath, InclusionModel> offlineModels)
	{
		this.retentionPolicy = retentionPolicy;
		this.lastBackupModel = lastBackupModel;
		this.offlineModels = offlineModels;
	}

	@Override
	public void offlineWriter(final Iterable<SqlDatabasePath> databases)
	{
        for (final SqlDatabasePath path : databases)
        {
			offlineDatabase(path);
        }
    }

	@Override
	public void offlineServer(final SqlServerPath serverPath, final Iterable<SqlDatabasePath> databases)
	{
        for (final SqlDatabasePath path : databases)
        {
			offlineDatabase(path);
        }
    }

	@Override
	public void offlineInstance(final SqlInstancePath instancePath, final Iterable<SqlDatabasePath> databases)
	{
        for (final SqlDatabasePath path : databases)
        {
			offlineDatabase(path);
        }
    }

	@Override
	public void offlineDatabase(final SqlDatabasePath path)
	{
		// A true result drops the entry to an empty model; with STICKY this branch is never taken.
		if (retentionPolicy.remove(path))
		{
			offlineModels.put(path.toVssPath(), BasicSelectionModel.EMPTY);
		}
		else
		{
			final Optional<Database.OnlineState> backupSelection = findDatabaseBackupSelectionForPath(path);
			if (backupSelection.isPresent())
			{
				offlineModels.put(path.toVssPath(), backupSelection.get().getSelectionModel());
			}
			else
			{
				offlineModels.put(path.toVssPath(), BasicSelectionModel.EMPTY);
			}
		}
	}

	/**
	 * Empty when there is no previous backup model, when that model has no database at this path,
	 * or when the database has no last online backup.
	 */
	private Optional<Database.OnlineState> findDatabaseBackupSelectionForPath(final SqlDatabasePath databasePath)
	{
		if (!lastBackupModel.isPresent())
		{
			return Optional.empty();
		}

		final Optional<Database> database = lastBackupModel.get().findForPath(databasePath);
		return database.isPresent() ? database.get().getLastOnlineBackup() : Optional.empty();
	}
}
