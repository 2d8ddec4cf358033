/*
 * Top level of the server, instance and database report tree. It holds the server path, an error
 * flag with message, and the instance reports below it, all set once by a package-private
 * constructor.
 */
package com.jalvelio.service.sql;

import java.util.List;

public class ServerReportModel {

  private final String path;
  private final boolean errorPresent;
  private final String error;
  private final List<InstanceReportModel> instances;

  ServerReportModel(
      String path,
      boolean errorPresent,
      String error,
      List<InstanceReportModel> instances) {
    this.path = path;
    this.errorPresent = errorPresent;
    this.error = error;
    this.instances = instances;
  }

  public String getPath() {
    return path;
  }

  public boolean isErrorPresent() {
    return errorPresent;
  }

  public String getError()
  {
    return error;
  }

  public List<InstanceReportModel> getInstances() {
    return instances;
  }
}
