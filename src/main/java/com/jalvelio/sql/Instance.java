/*
 * Represents one SQL server instance with its path, an optional offline error and its list of
 * databases. Transforms and forget operations walk down into the databases and rebuild the
 * instance through databases(...), which returns a new Instance with the same path and error. An
 * instance emptied of databases by a forget is dropped unless the selection model directly
 * includes the instance's own node.
 */
package com.jalvelio.sql;

import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Instance {

    private final SqlInstancePath path;
    private Optional<Error> error;
    private final List<Database> databases;

    public enum Error {
        OFFLINE("offline");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        public String value() {
            return key;
        }
    }

    public Instance(SqlInstancePath path, Optional<Error> error, List<Database> databases) {
        this.path = path;
        this.error = error;
        this.databases = databases;
    }

    public SqlInstancePath getPath() {
        return path;
    }

    public Instance path(SqlInstancePath path) {
        return new Instance(path, error, databases);
    }

    public boolean isDefault() {
        return path.isDefault();
    }

    public String getName() {
        return path.getName();
    }

    public Optional<Error> getError() {
        return error;
    }

    public void setError(Optional<Error> error) {
        this.error = error;
    }

    public Instance error(Optional<Error> error) {
        return new Instance(path, error, databases);
    }

    public List<Database> getDatabases() {
        return databases;
    }

    public Instance databases(List<Database> databases) {
        return new Instance(path, error, databases);
    }

    /**
     * Returns the first database with an equal path; for SqlDatabasePath this means an equal
     * selection tree path.
     */
    public Optional<Database> findForPath(SqlDatabasePath path) {
        return databases.stream().filter(d -> d.getPath().equals(path)).findFirst();
    }

    public Instance transform(SqlEntityTransform transform) {
        // Databases are transformed first, and any that yield empty are dropped; the rebuilt
        // instance then goes to the transform's instance step, so that step sees children that are
        // already transformed.
        return transform.apply(databases(this.databases.stream().map(d -> d.transform(transform)).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList())));
    }

    public Optional<Instance> forget(SqlInstancePath instancePath) {
        if (path.equals(instancePath)) {
            return Optional.empty();
        }

        return Optional.of(this);
    }

    public Optional<Instance> forget(BasicSelectionModel selectionModel, SqlDatabasePath path) {
        // Removes the database with the given path and may remove this instance too, as decided by
        // the private overload.
        return forget(selectionModel, instance -> instance.forget(path));
    }

    private Optional<Instance> forget(BasicSelectionModel selectionModel, Function<Database, Optional<Database>> function) {
        List<Database> databases = this.databases.stream().map(function).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
        Instance result = databases(databases);

        // Example: if the only database is forgotten and the selection directly includes that
        // database but not the instance node, the result is empty and the parent drops this
        // instance; if the instance node itself is directly included, the empty instance is kept.
        if (databases.isEmpty() && !selectionModel.isDirectlyIncluded(new SelectionNode(path.toSelectionPath()))) {
            return Optional.empty();
        }

        return Optional.of(result);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Instance instance = (Instance) o;
        return Objects.equals(path, instance.path) && Objects.equals(databases, instance.databases);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, databases);
    }
}
