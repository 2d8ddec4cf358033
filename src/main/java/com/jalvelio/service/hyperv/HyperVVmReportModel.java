/*
 * Flat, immutable report row for one virtual machine. It carries the same path, name, mode and
 * backup fields as HyperVVirtualMachine, but holds the error as a boolean flag plus a string
 * instead of an Optional. Only code in this package can create one, the class defines no equals or
 * hashCode, and its getters return the stored values unchanged.
 */
package com.jalvelio.service.hyperv;

import java.time.Instant;
import java.util.Optional;

public class HyperVVmReportModel {
  private final HyperVVirtualMachinePath path;
  private final String name;
  private final String mode;

  private final boolean errorPresent;
  private final String error;

  /**
   * Holds the whole OnlineState, including its selection model, not just the date.
   */
  private final Optional<HyperVVirtualMachine.OnlineState> lastOnlineBackup;
  private final Optional<Instant> lastSuccessfulBackup;

  HyperVVmReportModel(HyperVVirtualMachinePath path, String name, String mode, boolean errorPresent, String error,
      Optional<HyperVVirtualMachine.OnlineState> lastOnlineBackup, Optional<Instant> lastSuccessfulBackup) {
    this.path = path;
    this.name = name;
    this.mode = mode;
    this.errorPresent = errorPresent;
    this.error = error;
    this.lastOnlineBackup = lastOnlineBackup;
    this.lastSuccessfulBackup = lastSuccessfulBackup;
  }

  public HyperVVirtualMachinePath getPath() {
    return path;
  }

  public String getName() {
    return name;
  }

  public String getMode() {
    return mode;
  }

  public boolean isErrorPresent() {
    return errorPresent;
  }

  public String getError() {
    return error;
  }

  public Optional<HyperVVirtualMachine.OnlineState> getLastOnlineBackup() {
    return lastOnlineBackup;
  }

  public Optional<Instant> getLastSuccessfulBackup() {
    return lastSuccessfulBackup;
  }
}
