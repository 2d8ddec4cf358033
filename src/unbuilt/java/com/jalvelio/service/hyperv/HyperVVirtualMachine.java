/*
 * Immutable description of one virtual machine: path, name, mode, optional error, last online
 * backup state and last successful backup time. The error, lastOnlineBackup and
 * lastSuccessfulBackup methods return a new instance with that one field replaced. merge
 * reconciles a previously known machine with the result of a fresh lookup, using the selection
 * model to decide whether a machine that is no longer found is kept as OFFLINE or dropped.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

public class HyperVVirtualMachine {
    public enum Error {
        OFFLINE,
        BACKUP_FAILED
    }

    /**
     * Pairs the time of an online backup with the selection model that belongs to it.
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

        /**
         * Equality and hash use only the date, so two states with the same instant but different
         * selection models are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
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

    public HyperVVirtualMachine(@Nonnull HyperVVirtualMachinePath path,
                                @Nonnull String name,
                                String mode,
                                @Nonnull Optional<Error> error,
                                @Nonnull Optional<OnlineState> lastOnlineBackup,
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
     * True when the selection model holds any state for this machine's selection node, selected or
     * otherwise.
     */
    boolean hasSelection(SelectionModel selectionModel) {
        return selectionModel.getSelectionState(path.toSelectionNode()).isPresent();
    }

    /**
     * Three cases: a found machine is returned with its error cleared, and its own fields replace
     * this instance's; a missing but still selected machine is kept with error OFFLINE; a missing,
     * unselected machine yields empty, so the caller drops it.
     */
    Optional<HyperVVirtualMachine> merge(SelectionModel selectionModel, Optional<HyperVVirtualMachine> newVm) {
        if (newVm.isPresent()) {
            // VM has been found. Remove the error.
            return Optional.of(newVm.get().error(Optional.empty()));
        }

        if (hasSelection(selectionModel)) {
            // VM is no longer found but still selected: keep it, marked offline.
            return Optional.of(error(Optional.of(HyperVVirtualMachine.Error.OFFLINE)));
        }

        return Optional.empty();
    }

    /**
     * lastOnlineBackup takes no part in equality, so two machines differing only in their last
     * online backup are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HyperVVirtualMachine that = (HyperVVirtualMachine) o;

        if (!Objects.equals(mode, that.mode)) return false;
        if (!path.equals(that.path)) return false;
        if (!name.equals(that.name)) return false;
        if (!error.equals(that.error)) return false;
        return lastSuccessfulBackup.equals(that.lastSuccessfulBackup);
    }

    /**
     * Uses the same five fields as equals, keeping hash codes consistent with equality.
     */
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
