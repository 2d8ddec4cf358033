/*
 * Pairs an SQL transfer model with a flag saying whether the item is included by default. Both
 * values are fixed at construction and returned unchanged.
 */
package com.jalvelio.service.sql;

import com.jalvelio.dto.sql.SqlTransferModel;

public class SqlBackupModel {
  private final SqlTransferModel transferModel;
  private final boolean defaultIncluded;

  public SqlBackupModel(SqlTransferModel transferModel, boolean defaultIncluded) {
    this.transferModel = transferModel;
    this.defaultIncluded = defaultIncluded;
  }

  public SqlTransferModel getTransferModel() {
    return transferModel;
  }

  public boolean isDefaultIncluded() {
    return defaultIncluded;
  }
}
