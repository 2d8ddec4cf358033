/*
 * Turns offline findings for a backup into issues added to a caller-owned list. Writer, server and
 * instance outages always become errors. An offline database is first offered to the retention
 * policy, and only when the policy does not remove it is it judged against the last backup model.
 */
package com.jalvelio.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SqlOfflineEntityHandlerForBackup implements SqlOfflineEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlOfflineEntityHandlerForBackup.class);
    private final StringResource strRes;
    private final Optional<SqlModel> lastBackupModel;
    private final SqlOfflineRetentionPolicy retentionPolicy;
    private final List<Issue> issues;

    SqlOfflineEntityHandlerForBackup(StringResource strRes, SqlOfflineRetentionPolicy retentionPolicy,
                                     Optional<SqlModel> lastBackupModel, List<Issue> issues) {
        this.strRes = strRes;
        this.lastBackupModel = lastBackupModel;
        this.retentionPolicy = retentionPolicy;
        this.issues = issues;
    }

  @Override
  public void offlineWriter (Iterable<SqlDatabasePath> databases) {
         issues.add(Issue.error("sql.the.server.vss.writer.is.offline"));
  }

  @Override
  public void offlineServer (SqlServerPath serverPath, Iterable<SqlDatabasePath> databases) {
      issues.add(Issue.error("sql.the.selected.server.0.is.offline", serverPath.getDisplayPath()));
  }

  @Override
  public void offlineInstance (SqlInstancePath instancePath, Iterable<SqlDatabasePath> databases) {
      issues.add(Issue.error("sql.the.selected.instance.0.is.offline", instancePath.getDisplayPath()));
  }

  @Override
  public void offlineDatabase (SqlDatabasePath databasePath) {

      // When remove returns true, only an info message is logged and no issue is added.
      if (retentionPolicy.remove(databasePath)) {
          LOGGER.info(strRes.format("sql.offline.database.0.removed.from.backup", databasePath.getDisplayPath()));
          return;
      }

      // With no previous backup model, or no matching database in it, the outage is reported as an
      // error.
      if (!lastBackupModel.isPresent()) {
          issues.add(Issue.error("sql.the.selected.database.0.is.offline", databasePath.getDisplayPath()));
          return;
      }

      Optional<Database> lastDatabaseModel = lastBackupModel.get().findForPath(databasePath);
      if (!lastDatabaseModel.isPresent()) {
          issues.add(Issue.error("sql.the.selected.database.0.is.offline", databasePath.getDisplayPath()));
          return;
      }

      // A database that the last backup marked as offline-supported gives an error; otherwise the
      // outage is fatal.
      if (lastDatabaseModel.get().isOfflineSupported()) {
          issues.add(Issue.error("sql.the.selected.database.0.is.offline", databasePath.getDisplayPath()));
      } else {
          issues.add(Issue.fatal("sql.the.selected.database.0.is.offline.fatal", databasePath.getDisplayPath()));
      }
  }
}
