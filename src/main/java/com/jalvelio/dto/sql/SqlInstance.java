/*
 * Mutable SQL instance model: a name, an optional instance-level error and the list of databases
 * found on it. Jackson creates it with the no-argument constructor and then fills the annotated
 * private fields, because no creator constructor is declared. The other constructors chain to the
 * three-argument one, and each supplies a fresh empty database list.
 */
package com.jalvelio.dto.sql;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class SqlInstance {

    public enum Error {
        OFFLINE("offline");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        @JsonValue
        public String value() {
            return key;
        }
    }

    /**
     * With no creator constructor, Jackson writes this and the other annotated fields directly;
     * the databases list has no setter and is filled only this way or through the constructor.
     */
    @JsonProperty(required = true)
    private String name;

    @JsonProperty(required = true)
    private Optional<Error> error = Optional.empty();

    @JsonProperty(required = true)
    private List<SqlDatabase> databases = Lists.newArrayList();

    public SqlInstance() {
        this("", Optional.empty(), Lists.newArrayList());
    }

    public SqlInstance(String name) {
        this(name, Optional.empty(), Lists.newArrayList());
    }

    public SqlInstance(String name, Optional<Error> error) {
        this(name, error, Lists.newArrayList());
    }

    /**
     * Stores the arguments as given; error and databases are not checked for null here.
     */
    public SqlInstance(String name, Optional<Error> error, List<SqlDatabase> databases) {
        this.name = name;
        this.error = error;
        this.databases = databases;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Optional<Error> getError() {
        return error;
    }

    /**
     * A null argument is turned into Optional.empty(), so getError keeps returning an Optional
     * after this setter runs.
     */
    public void setError(Optional<Error> error) {
        this.error = error == null ? Optional.empty() : error;
    }

    /**
     * Returns the stored list itself, so callers can add databases to the instance through it.
     */
    public List<SqlDatabase> getDatabases() {
        return databases;
    }

    /**
     * Final and based on value equality. Two instances are equal only when their names, errors and
     * database lists match element by element, using SqlDatabase.equals.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SqlInstance that)) return false;

        return Objects.equals(name, that.name)
                && Objects.equals(error, that.error)
                && Objects.equals(databases, that.databases);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(name, error, databases);
    }
}
