/*
 * Report entry for one database. It holds the database path, an error flag with its message,
 * whether offline backup is supported, an optional last online-backup state, an optional last
 * successful backup time and the database's selection report. All fields are final and set once.
 * The constructor is package-private, so only classes in this package create entries, and the
 * getters return the stored values unchanged.
 */
package com.jalvelio.service.sql;

import com.jalvelio.dto.report.SelectionReportModel;
import com.jalvelio.sql.Database;

import java.time.Instant;
import java.util.Optional;

public class DatabaseReportModel {

  private final String path;
  private final boolean errorPresent;
  private final String error;
  private final boolean offlineSupported;
  private final Optional<Database.OnlineState> lastOnlineBackup;
  private final Optional<Instant> lastSuccessfulBackup;
  private final SelectionReportModel selectionReportModel;

  /**
   * Does no checks: the flag and the message are stored independently, and the Optionals and
   * references are kept exactly as passed.
   */
  DatabaseReportModel(
      String path,
      boolean errorPresent,
      String error,
      boolean offlineSupported,
      Optional<Database.OnlineState> lastOnlineBackup,
      Optional<Instant> lastSuccessfulBackup,
      SelectionReportModel selectionReportModel) {
    this.path = path;
    this.errorPresent = errorPresent;
    this.error = error;
    this.offlineSupported = offlineSupported;
    this.lastOnlineBackup = lastOnlineBackup;
    this.lastSuccessfulBackup = lastSuccessfulBackup;
    this.selectionReportModel = selectionReportModel;
  }

  public boolean isErrorPresent() {
    return errorPresent;
  }

  public String getError() {
    return error;
  }

  public String getPath() {
    return path;
  }

  public boolean isOfflineSupported() {
    return offlineSupported;
  }

  public Optional<Database.OnlineState> getLastOnlineBackup() {
    return lastOnlineBackup;
  }

  public Optional<Instant> getLastSuccessfulBackup() {
    return lastSuccessfulBackup;
  }

  public SelectionReportModel getSelectionReportModel() {
    return selectionReportModel;
  }
}
