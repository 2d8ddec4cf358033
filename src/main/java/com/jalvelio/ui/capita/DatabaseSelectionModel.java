/*
 * Mutable row state for one database in the selection list: a fixed id and name, plus selected and
 * offline flags set by the controller while loading and changed later by the panel's check boxes.
 */
package com.jalvelio.ui.capita;

import com.google.common.base.Objects;

import java.util.UUID;

class DatabaseSelectionModel {
    private final UUID id;
    private final String databaseName;
    private boolean selected;
    private boolean offline;

    DatabaseSelectionModel(UUID id, String databaseName, boolean selected, boolean offline) {
        this.id = id;
        this.databaseName = databaseName;
        this.selected = selected;
        this.offline = offline;
    }

    public UUID getId() {
        return id;
    }

    String getDatabaseName() {
        return databaseName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Equality compares the name and both flags but not the id, and hashCode uses the same three
     * fields, so rows agree whenever they are equal; a row's hash changes when its flags change.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DatabaseSelectionModel)) return false;

        DatabaseSelectionModel model = (DatabaseSelectionModel) o;

        return isSelected() == model.isSelected() &&
            isOffline() == model.isOffline() &&
            Objects.equal(getDatabaseName(), model.getDatabaseName());

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getDatabaseName(), isSelected(), isOffline());
    }
}
