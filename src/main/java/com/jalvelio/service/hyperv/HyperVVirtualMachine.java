/*
 * Immutable value describing one virtual machine: its path, name, mode, an optional error and its
 * backup timestamps. The error, lastOnlineBackup and lastSuccessfulBackup methods change nothing;
 * each returns a new copy with that one field replaced. merge uses a selection model to decide
 * whether a known machine is replaced by a newly discovered one, kept and marked OFFLINE, or
 * dropped.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import jakarta.annotation.Nonnull;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public class HyperVVirtualMachine {
  public static enum Error {
    OFFLINE,
    BACKUP_FAILED;
  }

  /**
   * Date of an online backup together with the selection model in effect at that time; equals and
   * hashCode use only the date, so two states with the same instant but different selection models
   * compare equal.
   */
  public static class OnlineState {
    private final Instant date;
    private final BasicSelectionModel selectionModel;

    public OnlineState(Instant date, BasicSelectionModel selectionModel) {
      this.date = date;
      this.selectionModel = selectionModel;
    }

    public Instant getDate() {
      return date;
    }

    public BasicSelectionModel getSelectionModel() {
      return selectionModel;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      OnlineState that = (OnlineState) o;

      return date.equals(that.date);
    }

    @Override
    public int hashCode() {
      return date.hashCode();
    }
  }

  private final HyperVVirtualMachinePath path;
  private final String name;
  private final String mode;
  private final Optional<Error> error;
  private final Optional<OnlineState> lastOnlineBackup;
  private final Optional<Instant> lastSuccessfulBackup;

  public HyperVVirtualMachine(@Nonnull HyperVVirtualMachinePath path, @Nonnull String name, String mode,
      @Nonnull Optional<Error> error, @Nonnull Optional<OnlineState> lastOnlineBackup,
      @Nonnull Optional<Instant> lastSuccessfulBackup) {
    this.path = path;
    this.name = name;
    this.mode = mode;
    this.error = error;
    this.lastOnlineBackup = lastOnlineBackup;
    this.lastSuccessfulBackup = lastSuccessfulBackup;
  }

  public HyperVVirtualMachinePath getPath() {
    return path;
  }

  public TreePath getVssPath() {
    return path.getVssPath();
  }

  public String getName() {
    return name;
  }

  public String getMode() {
    return mode;
  }

  public Optional<Error> getError() {
    return error;
  }

  public HyperVVirtualMachine error(Optional<Error> error) {
    return new HyperVVirtualMachine(path, name, mode, error, lastOnlineBackup, lastSuccessfulBackup);
  }

  public Optional<OnlineState> getLastOnlineBackup() {
    return lastOnlineBackup;
  }

  public HyperVVirtualMachine lastOnlineBackup(Optional<OnlineState> lastOnlineBackup) {
    return new HyperVVirtualMachine(path, name, mode, error, lastOnlineBackup, lastSuccessfulBackup);
  }

  public Optional<Instant> getLastSuccessfulBackup() {
    return lastSuccessfulBackup;
  }

  public HyperVVirtualMachine lastSuccessfulBackup(Optional<Instant> lastSuccessfulBackup) {
    return new HyperVVirtualMachine(path, name, mode, error, lastOnlineBackup, lastSuccessfulBackup);
  }

  /**
   * True when the selection model reports any state at all for this machine's selection node,
   * whatever that state is.
   */
  boolean hasSelection(SelectionModel selectionModel) {
    return selectionModel.getSelectionState(path.toSelectionNode()).isPresent();
  }

  /**
   * When newVm is present, that machine wins with its error cleared, and its own backup fields
   * replace this one's. Otherwise a selected machine is kept with Error.OFFLINE and an unselected
   * one is dropped. For example, a VM missing from a fresh scan but still selected returns this VM
   * marked OFFLINE.
   */
  Optional<HyperVVirtualMachine> merge(SelectionModel selectionModel, Optional<HyperVVirtualMachine> newVm) {
    if (newVm.isPresent()) {
      return Optional.of(newVm.get().error(Optional.empty()));
    } else if (hasSelection(selectionModel)) {
      return Optional.of(error(Optional.of(Error.OFFLINE)));
    } else {
      return Optional.empty();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    HyperVVirtualMachine that = (HyperVVirtualMachine) o;

    // mode is not marked @Nonnull in the constructor, so it may be null here and in hashCode.
    if (!Objects.equals(mode, that.mode))
      return false;
    if (!path.equals(that.path))
      return false;
    if (!name.equals(that.name))
      return false;
    if (!error.equals(that.error))
      return false;
    // lastOnlineBackup takes no part in equals or hashCode, so machines that differ only there
    // compare equal.
    return lastSuccessfulBackup.equals(that.lastSuccessfulBackup);
  }

  @Override
  public int hashCode() {
    int result = path.hashCode();
    result = 31 * result + name.hashCode();
    result = 31 * result + Objects.hashCode(mode);
    result = 31 * result + error.hashCode();
    result = 31 * result + lastSuccessfulBackup.hashCode();
    return result;
  }
}
