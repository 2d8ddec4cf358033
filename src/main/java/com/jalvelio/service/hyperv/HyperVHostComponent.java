/*
 * Immutable record of one Hyper-V host component: its path, an optional error, the time and
 * selection of its last online backup, and the time of its last successful backup. The lowercase
 * setters return new instances with one field replaced and leave this one untouched. Equality
 * compares path, error and last successful backup but ignores lastOnlineBackup, so two components
 * that differ only in that field are equal and hash alike.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import jakarta.annotation.Nonnull;

import java.time.Instant;
import java.util.Optional;

public class HyperVHostComponent {
    public enum Error {
        OFFLINE,
        BACKUP_FAILED,
        NOT_RESTORABLE
    }

    /**
     * Time of an online backup together with the selection used for it. equals and hashCode look
     * at the date only, so two states with the same instant but different selections are equal.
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

    private final HyperVHostComponentPath path;
    private final Optional<Error> error;
    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<Instant> lastSuccessfulBackup;

    /**
     * All four arguments are marked non-null and absence is expressed with empty Optionals,
     * because equals and hashCode dereference the fields without checks.
     */
    public HyperVHostComponent(@Nonnull HyperVHostComponentPath path,
                               @Nonnull Optional<Error> error,
                               @Nonnull Optional<OnlineState> lastOnlineBackup,
                               @Nonnull Optional<Instant> lastSuccessfulBackup) {
        this.path = path;
        this.error = error;
        this.lastOnlineBackup = lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup;
    }

    public HyperVHostComponentPath getPath() {
        return path;
    }

    public TreePath getVssPath() {
        return path.getVssPath();
    }

    public Optional<Error> getError() {
        return error;
    }

    public HyperVHostComponent error(Optional<Error> error) {
        return new HyperVHostComponent(path, error, lastOnlineBackup, lastSuccessfulBackup);
    }

    public Optional<OnlineState> getLastOnlineBackup() {
        return lastOnlineBackup;
    }

    public HyperVHostComponent lastOnlineBackup(Optional<OnlineState> lastOnlineBackup) {
        return new HyperVHostComponent(path, error, lastOnlineBackup, lastSuccessfulBackup);
    }

    public Optional<Instant> getLastSuccessfulBackup() {
        return lastSuccessfulBackup;
    }

    public HyperVHostComponent lastSuccessfulBackup(Optional<Instant> lastSuccessfulBackup) {
        return new HyperVHostComponent(path, error, lastOnlineBackup, lastSuccessfulBackup);
    }

    /**
     * True when the given selection model returns any state at all for this component's selection
     * node, whatever that state is.
     */
    boolean hasSelection(final SelectionModel selectionModel) {
        return selectionModel.getSelectionState(path.toSelectionNode()).isPresent();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HyperVHostComponent that = (HyperVHostComponent) o;

        if (!path.equals(that.path)) return false;
        if (!error.equals(that.error)) return false;
        return lastSuccessfulBackup.equals(that.lastSuccessfulBackup);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, which keeps it
        // consistent with equals.
        int result = path.hashCode();
        result = 31 * result + error.hashCode();
        result = 31 * result + lastSuccessfulBackup.hashCode();
        return result;
    }
}
