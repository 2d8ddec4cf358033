/*
 * Represents one SQL server with its path, an optional offline error and its instances, following
 * the Instance pattern one level higher. Forget requests are passed down to each instance, and the
 * server is dropped when it has no instances left and its own node is not directly included in the
 * selection model. Transforms run bottom-up: databases first, then instances, then the server.
 */
package com.jalvelio.sql;

import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Server {

    private final SqlServerPath path;
    private Optional<Error> error;
    private final List<Instance> instances;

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

    public Server(SqlServerPath path, Optional<Error> error, List<Instance> instances) {
        this.path = path;
        this.error = error;
        this.instances = instances;
    }

    public SqlServerPath getPath() {
        return path;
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

    public Server error(Optional<Error> error) {
        return new Server(path, error, instances);
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public Server instances(List<Instance> instances) {
        return new Server(path, error, instances);
    }

    public Server transform(SqlEntityTransform transform) {
        // Unlike Instance.transform, no child is filtered out here, because the instance step of
        // SqlEntityTransform returns an Instance, not an Optional.
        return transform.apply(instances(this.instances.stream().map(i -> i.transform(transform)).collect(Collectors.toList())));
    }

    public Optional<Instance> findForPath(SqlInstancePath path) {
        return instances.stream().filter(i -> i.getPath().equals(path)).findFirst();
    }

    public Optional<Server> forget(SqlServerPath serverPath) {
        if (path.equals(serverPath)) {
            return Optional.empty();
        }

        return Optional.of(this);
    }

    public Optional<Server> forget(BasicSelectionModel selectionModel, SqlInstancePath instancePath) {
        // Removes a whole instance by path; the instance is dropped outright, without the
        // selection check that applies when a database is forgotten.
        return forget(selectionModel, i -> i.forget(instancePath));
    }

    public Optional<Server> forget(BasicSelectionModel selectionModel, SqlDatabasePath databasePath) {
        // Forwards the same selection model so that each instance can decide whether to keep
        // itself once its last database is gone.
        return forget(selectionModel, i -> i.forget(selectionModel, databasePath));
    }

    private Optional<Server> forget(BasicSelectionModel selectionModel, Function<Instance, Optional<Instance>> function) {
        List<Instance> instances = this.instances.stream().map(function).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());

        Server result = instances(instances);

        // The check uses the server node, so a server whose instances were all removed survives
        // only when the server itself is directly included.
        if (instances.isEmpty() && !selectionModel.isDirectlyIncluded(new SelectionNode(path.toSelectionPath()))) {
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
        Server server = (Server) o;
        return Objects.equals(path, server.path) && Objects.equals(instances, server.instances);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, instances);
    }
}
