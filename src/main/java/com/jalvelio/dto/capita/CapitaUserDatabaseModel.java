/*
 * An immutable pair, built by Jackson from JSON, where both properties must be present and
 * non-null. It compares by value on both fields.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

/**
 * A database the user selected on a Capita server, by the id of its base database and its name.
 */
public class CapitaUserDatabaseModel {
    private final UUID id;
    private final String name;

    @JsonCreator
    public CapitaUserDatabaseModel(@JsonProperty(value = "id", required = true) UUID id,
                                   @JsonProperty(value = "name", required = true) String name) {
        // The null checks throw a NullPointerException with these messages when JSON gives an
        // explicit null that the required flag lets through.
        this.id = Preconditions.checkNotNull(id, "id required");
        this.name = Preconditions.checkNotNull(name, "name required");
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaUserDatabaseModel that = (CapitaUserDatabaseModel) o;
        // Both fields count, so the same base database id under a different name is a different
        // selection.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "CapitaUserDatabaseModel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
