/*
 * Decides offline removal from the user selection alone. A database path is kept only when its
 * node rule in the user selection has an inclusion. Both unselected and excluded databases are
 * therefore removed.
 */
package com.jalvelio.service.sql;

import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.sql.SqlDatabasePath;
import com.jalvelio.sql.SqlOfflineRetentionPolicy;

/**
 * Offline retention policy that removes every database not explicitly included by the user.
 */
class RelaxedSqlOfflineRetentionPolicy implements SqlOfflineRetentionPolicy {

  private final BasicSelectionModel selectionModel;

  RelaxedSqlOfflineRetentionPolicy(BasicSelectionModel selectionModel) {
    this.selectionModel = selectionModel;
  }

  @Override
  public boolean remove(SqlDatabasePath databasePath) {
    return !isExplicitlyIncluded(databasePath);
  }

  /**
   * Converts the database path to a selection path before querying the rule.
   */
  private boolean isExplicitlyIncluded(SqlDatabasePath databasePath) {
    return selectionModel
        .getUserSelection()
        .getNodeRuleSpecification(databasePath.toSelectionPath())
        .hasInclusion();
  }
}
