/*
 * Report entry for one SQL instance: its path, an error flag with message, and the database
 * reports under it. Only this package constructs it, and the list is stored as passed.
 */
package com.jalvelio.service.sql;

import java.util.List;

public class InstanceReportModel {
  private final boolean errorPresent;
  private final String error;
  private final List<DatabaseReportModel> databases;
  private final String path;

  InstanceReportModel(
      String instancePath,
      boolean errorPresent,
      String error,
      List<DatabaseReportModel> databases) {
    // The instancePath argument becomes the value getPath returns.
    this.path = instancePath;
    this.errorPresent = errorPresent;
    this.error = error;
    this.databases = databases;
  }

  public boolean isErrorPresent() {
    return errorPresent;
  }

  public String getError() {
    return error;
  }

  public List<DatabaseReportModel> getDatabases() {
    return databases;
  }

  public String getPath() {
    return path;
  }
}
