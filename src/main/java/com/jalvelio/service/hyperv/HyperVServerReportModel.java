/*
 * Immutable snapshot of one Hyper-V server for reporting: its path, an optional host component,
 * the report rows of its virtual machines, and an error flag with a message. The constructor is
 * package-private, so only code in this package can build one, and every getter returns the stored
 * reference unchanged.
 */
package com.jalvelio.service.hyperv;

import java.util.List;
import java.util.Optional;

public class HyperVServerReportModel {
  private final HyperVServerPath path;

  private final Optional<HyperVHostComponent> hostComponent;

  private final List<HyperVVmReportModel> virtualMachines;

  private final boolean errorPresent;
  private final String error;

  HyperVServerReportModel(HyperVServerPath path, Optional<HyperVHostComponent> hostComponent,
      List<HyperVVmReportModel> virtualMachines, boolean errorPresent, String error) {
    this.path = path;
    this.hostComponent = hostComponent;
    this.virtualMachines = virtualMachines;
    this.errorPresent = errorPresent;
    this.error = error;
  }

  public HyperVServerPath getPath() {
    return path;
  }

  public Optional<HyperVHostComponent> getHostComponent() {
    return hostComponent;
  }

  public List<HyperVVmReportModel> getVirtualMachines() {
    return virtualMachines;
  }

  public boolean isErrorPresent() {
    return errorPresent;
  }

  public String getError() {
    return error;
  }
}
