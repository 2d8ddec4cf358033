/*
 * Holds an immutable snapshot of one component: its path, caption, optional error, last online
 * backup state and last successful backup time. The methods that replace one field return a new
 * Component and leave the original unchanged. merge reconciles a known component with a freshly
 * reported one, using a selection model to decide whether a component that was not reported is
 * kept as OFFLINE or dropped. forget drops the component when its path matches.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public class Component {

    public enum Error {
        OFFLINE,
        BACKUP_FAILED;
    }

    /**
     * Pairs a backup instant with the selection model used at that time; equality and hash use
     * only the date, so two states with the same instant count as equal whatever their models.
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


    private final ComponentPath path;
    private final String caption;
    /**
     * The three Optional fields stand for values that may be absent; the constructor stores them
     * as given.
     */
    private final Optional<Error> error;
    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<Instant> lastSuccessfulBackup;

    public Component(
            ComponentPath path,
            String caption,
            Optional<Error> error,
            Optional<OnlineState> lastOnlineBackup,
            Optional<Instant> lastSuccessfulBackup
    ) {
        this.path = path;
        this.caption = caption;
        this.error = error;
        this.lastOnlineBackup = lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup;
    }

    public ComponentPath getPath() {
        return path;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Gives the same tree path as the path's toSelectionPath.
     */
    public TreePath getVssPath() {
        return path.toSelectionPath();
    }

    public Optional<Error> getError() {
        return error;
    }

    /**
     * Returns a copy that differs only in its error, so callers must use the result.
     */
    public Component error(Optional<Error> error) {
        return new Component(
                path,
                caption,
                error,
                lastOnlineBackup,
                lastSuccessfulBackup
        );
    }

    /**
     * True when the selection model reports any selection state for the node at this component's
     * tree path.
     */
    boolean hasSelection(SelectionModel selectionModel) {
        return selectionModel.getSelectionState(
                new SelectionNode(
                        path.toSelectionPath()
                )
        ).isPresent();
    }

    public Optional<OnlineState> getLastOnlineBackup() {
        return lastOnlineBackup;
    }

    public Component lastOnlineBackup(Optional<OnlineState> lastOnlineBackup) {
        return new Component(
                path,
                caption,
                error,
                lastOnlineBackup,
                lastSuccessfulBackup
        );
    }

    public Optional<Instant> getLastSuccessfulBackup() {
        return lastSuccessfulBackup;
    }

    public Component lastSuccessfulBackup(Optional<Instant> lastSuccessfulBackup) {
        return new Component(
                path,
                caption,
                error,
                lastOnlineBackup,
                lastSuccessfulBackup
        );
    }

    /**
     * A fresh report wins; without one, the old entry survives as OFFLINE only while it is still
     * selected, and otherwise it disappears. For example, a component that is absent from the new
     * scan but still selected comes back with error OFFLINE.
     */
    Optional<Component> merge(SelectionModel selectionModel, Optional<Component> newComponent) {
        if (newComponent.isPresent()) {
            // Clearing the error means a component that is reported again loses any earlier
            // OFFLINE or BACKUP_FAILED mark.
            return Optional.of(
                    newComponent.get().error(Optional.empty())
            );
        } else {
            if (hasSelection(selectionModel)) {
                return Optional.of(
                        error(Optional.of(Error.OFFLINE))
                );
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * Matches by ComponentPath equality, which compares the combined tree path.
     */
    public Optional<Component> forget(ComponentPath path) {
        return this.path.equals(path)? Optional.empty(): Optional.of(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Component component = (Component) o;
        // Equality and hash leave the caption out, so components that differ only in caption are
        // equal.
        return Objects.equals(path, component.path) &&
                Objects.equals(error, component.error) &&
                Objects.equals(lastOnlineBackup, component.lastOnlineBackup) &&
                Objects.equals(lastSuccessfulBackup, component.lastSuccessfulBackup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, error, lastOnlineBackup, lastSuccessfulBackup);
    }
}
